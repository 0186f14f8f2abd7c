// Stand-in for the device that hosts the app, for the start command and the tests: it builds
// MerchantActivity under Robolectric as Android would, with or without a browser installed, taps
// its views, and plays the browser's and AppAuth's activity's part against StandInServer.
package stubs

import `fun`.entergame.merchant.MerchantActivity
import `fun`.entergame.merchant.MerchantScreen
import `fun`.entergame.merchant.R
import `fun`.entergame.merchant.httpConnection
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Device(browser: Boolean = true) {
    val activity: MerchantActivity

    init {
        StandInServer.start()
        // AppAuth picks its browser when the session is created, so it is installed first.
        if (browser) {
            val component = ComponentName("stand.in.browser", "stand.in.browser.Browser")
            shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
                installPackage(
                    PackageInfo().apply {
                        packageName = component.packageName
                        @Suppress("DEPRECATION")
                        signatures = arrayOf(Signature("00"))
                    },
                )
                addActivityIfNotPresent(component)
                addIntentFilterForActivity(
                    component,
                    IntentFilter(Intent.ACTION_VIEW).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        addDataScheme("http")
                        addDataScheme("https")
                    },
                )
            }
        }
        activity = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        settle()
    }

    /**
     * A view id's name taps that view; storefront_row:N the Nth row; browser:ACCOUNT signs in as
     * that account in the open browser, browser:dismiss closes it; wait:SECONDS lets time pass.
     * Returns the screen once the app has settled.
     */
    fun tap(step: String): String {
        val (name, argument) = (step.split(":", limit = 2) + "").let { it[0] to it[1] }
        when (name) {
            "browser" -> browser(argument)
            "wait" -> {
                Thread.sleep(argument.toLong() * 1000)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(argument.toLong()))
            }
            "storefront_row" -> views().filter { it.id == R.id.storefront_row }[argument.toInt() - 1].performClick()
            else -> activity.findViewById<View>(R.id::class.java.getField(name).getInt(null))!!.performClick()
        }
        settle()
        return screen()
    }

    fun screen() = views().filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun views(view: View = activity.findViewById(android.R.id.content)!!): List<View> =
        listOf(view) + (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { views((view as ViewGroup).getChildAt(it)) }

    private fun browser(account: String) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no browser is open")
        val (code, result) = if (account == "dismiss") {
            Activity.RESULT_CANCELED to AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent()
        } else {
            @Suppress("DEPRECATION")
            val page = started.intent.getParcelableExtra<Intent>("authIntent")!!.data.toString()
            val connection = httpConnection(page).apply { setRequestProperty("Account", account) }
            val redirect = Uri.parse(connection.getHeaderField("Location") ?: error("$account cannot sign in"))
            val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
            Activity.RESULT_OK to AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent().setData(redirect)
        }
        shadowOf(activity).receiveResult(started.intent, code, result)
    }

    private fun settle() {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.session.screen.value
            if (screen !is MerchantScreen.Loading || screen.message == R.string.waiting_for_browser) return
            check(System.currentTimeMillis() < deadline) { "the app did not settle" }
            Thread.sleep(10)
        }
    }
}

/**
 * The start: mvn test -Dtest=Start -Dtaps=sign_in,browser:alice,... (-Dbrowser=none: no browser).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val device = Device(System.getProperty("browser") != "none")
        println(device.screen())
        for (step in System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() }) {
            println("\n> $step\n" + device.tap(step))
        }
    }
}
