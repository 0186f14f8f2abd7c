package `fun`.entergame.merchant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class MerchantTest {
    /**
     * App-name title, the Sign in button and the language button, with no status line.
     */
    private val signedOut = "Merchant\nSign in\nLanguage: English"
    /**
     * Alice's list: title, three rows in server order, then Refresh, Switch organization, Sign out
     * and Language.
     */
    private val north = "Storefronts\nHarbor Street (North Foods)\nBund Plaza (North Foods Shanghai)\n" +
        "Airport Kiosk (North Foods)\nRefresh\nSwitch organization\nSign out\nLanguage: English"

    /**
     * Taps Sign in, then signs in as the account; only the screen after the browser step is
     * returned. With the default argument, each call runs on a new activity.
     */
    private fun signIn(account: String, device: Device = Device()) =
        device.tap("sign_in").let { device.tap("browser:$account") }

    private fun signedOut(message: String) = "Merchant\n$message\nSign in\nLanguage: English"

    /**
     * Matches the Failed branch: the message, then Try again and Sign out.
     */
    private fun failed(message: String) = "Merchant\n$message\nTry again\nSign out\nLanguage: English"

    @Test
    fun startsSignedOut() = assertEquals(signedOut, Device().screen())

    @Test
    fun signsInToTheList() = assertEquals(north, signIn("alice"))

    @Test
    fun opensAStorefrontAndGoesBack() {
        val device = Device()
        signIn("alice", device)
        // Row 2 has country CN, so the region reads China.
        assertEquals(
            "Storefront details\nBund Plaza\nNorth Foods Shanghai\nRegion: China, time zone: Asia/Shanghai\n" +
                "Back to storefronts\nLanguage: English",
            device.tap("storefront_row:2"),
        )
        assertEquals(north, device.tap("back_to_storefronts"))
        // Row 3 is refused, and the refusal appears as a status line above the rows of the list.
        assertEquals(
            north.replace("Storefronts\n", "Storefronts\nYou may not open this storefront.\n"),
            device.tap("storefront_row:3"),
        )
        // Reloading drops the notice.
        assertEquals(north, device.tap("retry"))
    }

    @Test
    fun failsAndTriesAgain() {
        val device = Device()
        signIn("alice", device)
        // An unknown storefront is answered 404.
        device.activity.session.enter(Storefront("gone", "Gone", "North Foods", "US", "UTC"))
        // wait:0 adds no time; it only makes the tap settle, which lets the pending request
        // finish. The 404 comes out as the generic unavailable message.
        assertEquals(failed("The service is unavailable."), device.tap("wait:0"))
        assertEquals(north, device.tap("retry"))
    }

    @Test
    fun switchesOrganization() {
        val device = Device()
        signIn("alice", device)
        // Settle stops on the waiting-for-browser screen, so the browser must be answered with a
        // second tap.
        assertEquals("Merchant\nWaiting for the browser…\nLanguage: English", device.tap("switch_organization"))
        assertEquals(
            "Storefronts\nNo storefronts are assigned to you.\nCreate your first storefront on the web.\n" +
                "Choose the same organization on the web.\nRefresh\nSwitch organization\nSign out\nLanguage: English",
            device.tap("browser:founder"),
        )
    }

    @Test
    fun signsOut() {
        val device = Device()
        signIn("alice", device)
        assertEquals(signedOut, device.tap("sign_out"))
    }

    @Test
    fun expiresTheSession() {
        val device = Device()
        signIn("brief", device)
        assertEquals(signedOut("Your session has expired. Sign in again."), device.tap("wait:3"))
    }

    @Test
    fun switchesLanguage() {
        val device = Device()
        signIn("alice", device)
        // Only app strings change; storefront and tenant names come from the server and stay as
        // they are.
        assertEquals(
            "店铺\nHarbor Street（North Foods）\nBund Plaza（North Foods Shanghai）\nAirport Kiosk（North Foods）\n" +
                "刷新\n切换组织\n退出登录\n语言：简体中文",
            device.tap("language"),
        )
        assertEquals(north, device.tap("language"))
    }

    @Test
    fun listsBySetupAndStanding() = mapOf(
        "invitee" to north,
        "heir" to "Resume setting up your storefront on the web.",
        "clerk" to "No storefronts are assigned to you.\nRefresh",
        "idle" to "No storefronts are assigned to you.\nRefresh",
        "dormant" to failed("This account has no staff access."),
    ).forEach { (account, screen) -> assertTrue(account, signIn(account).contains(screen)) }

    @Test
    fun reportsApiErrors() {
        assertEquals(failed("This account lacks the storefront permission."), signIn("noscope"))
        assertEquals(failed("This account has no staff access."), signIn("outsider"))
        assertEquals(failed("The service is unavailable."), signIn("traveler"))
        assertEquals(signedOut("Your session has expired. Sign in again."), signIn("revoked"))
    }

    @Test
    fun refusesSignIn() {
        // First: the browser, once installed, stays for the rest of the test.
        assertEquals(signedOut("No browser is installed."), Device(browser = false).tap("sign_in"))
        // A failed sign-in returns with a message, while a dismissed browser returns to the bare
        // signed-out screen.
        assertEquals(signedOut("Sign-in failed."), signIn("nomad"))
        assertEquals(signedOut, signIn("dismiss"))
    }

    @Test
    fun dropsAResultThatArrivesAfterSignOut() {
        val device = Device()
        signIn("alice", device)
        // The load is still in flight when sign-out runs; wait:1 gives it time to finish, and its
        // late result must not replace the signed-out screen.
        device.activity.session.loadStorefronts()
        device.activity.session.signOut()
        assertEquals(signedOut, device.tap("wait:1"))
    }
}
