/*
 * Runs the merchant sign-in flow and the storefront screens as a view model, publishing the
 * current MerchantScreen through `screen`. signIn fetches the issuer's discovery document, checks
 * its endpoints and emits OpenBrowser with an authorization request. The UI then calls
 * authorizationIntent and hands the browser result to browserReturned, which validates the
 * callback and exchanges the code for tokens. While a token is held, loadStorefronts and enter run
 * API calls on one background thread through withToken and post the results back to the main
 * thread. Every async callback captures screenGeneration and drops its result if signOut or a
 * newer operation has advanced it.
 */
package `fun`.entergame.merchant

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.net.URI
import java.util.concurrent.Executors
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.IdToken
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.connectivity.ConnectionBuilder

class MerchantSession(application: Application) : AndroidViewModel(application) {
    /**
     * Starts signed out with no message. The class sets `.value` directly, which LiveData allows
     * only on the main thread, so background results are posted to `main` first.
     */
    val screen = MutableLiveData<MerchantScreen>(MerchantScreen.SignedOut())

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so API calls from withToken run one at a time in submission order.
     */
    private val scheduler = Executors.newSingleThreadExecutor()

    private val fixture = false
    /**
     * Parsed once; its scheme, host and port are the origin that oidcEndpointAllowed compares
     * against.
     */
    private val issuer = URI(BuildConfig.ISSUER)

    /**
     * Sent as an extra parameter on both the authorization request and the token request.
     */
    private val resource = mapOf("resource" to BuildConfig.RESOURCE)
    /**
     * Used for the discovery fetch and by AuthorizationService; `check` throws
     * IllegalStateException for any URI that fails oidcEndpointAllowed, so no connection is opened
     * to it.
     */
    private val oidcConnection = ConnectionBuilder {
        check(oidcEndpointAllowed(it))
        httpConnection(it.toString())
    }
    private val authorization = AuthorizationService(
        application,
        AppAuthConfiguration.Builder()
            .setConnectionBuilder(oidcConnection)
            .setSkipIssuerHttpsCheck(fixture)
            .build(),
    )

    /**
     * Set only after a successful discovery. browserReturned clears it before checking anything,
     * so each callback is processed at most once.
     */
    private var pendingRequest: AuthorizationRequest? = null
    private var accessToken: String? = null
    /**
     * Epoch milliseconds from the token response; null means no known expiry, which checkExpiry
     * treats as still valid.
     */
    private var accessTokenExpiresAt: Long? = null
    /**
     * Advanced by signIn, signOut, withToken and onCleared. Callbacks compare their captured copy
     * with it to ignore stale results.
     */
    private var screenGeneration = 0

    /**
     * With switchOrganization, a held token is discarded and sign-in restarts, and without a token
     * nothing happens. Otherwise sign-in starts only from SignedOut, so repeated taps during
     * Loading are ignored.
     */
    fun signIn(switchOrganization: Boolean = false) {
        if (switchOrganization) {
            if (accessToken == null) return
            signOut()
        } else if (screen.value !is MerchantScreen.SignedOut) {
            return
        }

        // Captured so that a discovery result arriving after signOut or a newer sign-in is
        // dropped.
        val attempt = ++screenGeneration
        screen.value = MerchantScreen.Loading(R.string.loading_sign_in, replace = false)
        AuthorizationServiceConfiguration.fetchFromIssuer(
            Uri.parse(BuildConfig.ISSUER),
            { configuration, _ ->
                if (attempt != screenGeneration) return@fetchFromIssuer
                // The discovery document must name exactly the configured issuer, and both
                // endpoints must share its origin. For example, a token endpoint on another port
                // fails.
                val configured = configuration != null &&
                    configuration.discoveryDoc?.issuer == BuildConfig.ISSUER &&
                    oidcEndpointAllowed(configuration.authorizationEndpoint) &&
                    oidcEndpointAllowed(configuration.tokenEndpoint)
                if (configuration == null || !configured) {
                    signOut(R.string.sign_in_failed)
                    return@fetchFromIssuer
                }

                val request = AuthorizationRequest.Builder(
                    configuration,
                    BuildConfig.CLIENT_ID,
                    ResponseTypeValues.CODE,
                    Uri.parse(BuildConfig.REDIRECT_URI),
                )
                    .setScope("openid staff:storefronts")
                    .setAdditionalParameters(resource)
                    .build()
                // Kept so browserReturned can check the callback against this request and reuse
                // its code verifier and nonce.
                pendingRequest = request
                screen.value = MerchantScreen.OpenBrowser(request)
            },
            oidcConnection,
        )
    }

    // Only endpoints on the issuer's own origin, without user info or fragment, are accepted.
    private fun oidcEndpointAllowed(endpoint: Uri): Boolean {
        // A URI that fails to parse gives null, and `== true` turns that into false. Ports compare
        // as written: URI reports -1 when none is given, so an explicit :443 does not match an
        // issuer URL that omits it.
        return runCatching { URI(endpoint.toString()) }.getOrNull()?.run {
            scheme == issuer.scheme &&
                host == issuer.host &&
                port == issuer.port &&
                userInfo == null &&
                fragment == null
        } == true
    }

    /**
     * Shows the waiting screen before returning the intent that the UI launches for the browser.
     */
    fun authorizationIntent(request: AuthorizationRequest): Intent {
        screen.value = MerchantScreen.Loading(R.string.waiting_for_browser, replace = false)
        return authorization.getAuthorizationRequestIntent(request)
    }

    /**
     * A null Intent signs out with no message. Any other rejected result signs out with
     * sign_in_failed.
     */
    fun browserReturned(data: Intent?) {
        val request = pendingRequest
        pendingRequest = null
        if (request == null) return
        val uri = data?.data
        // With its query removed, the callback must equal the redirect URI and carry no fragment.
        // If discovery says the server sends `iss`, that parameter must also equal the issuer.
        val validCallback = uri != null &&
            uri.fragment == null &&
            uri.buildUpon().clearQuery().build() == request.redirectUri &&
            (request.configuration.discoveryDoc?.docJson
                ?.optBoolean("authorization_response_iss_parameter_supported") != true ||
                uri.getQueryParameter("iss") == BuildConfig.ISSUER)
        val response = if (validCallback && data != null) {
            runCatching { AuthorizationResponse.fromIntent(data) }.getOrNull()
        } else {
            null
        } ?: run {
            signOut(if (data == null) null else R.string.sign_in_failed)
            return
        }
        val code = response.authorizationCode
        // A state mismatch means the response does not belong to the pending request.
        if (code.isNullOrBlank() || request.state != response.state) {
            signOut(R.string.sign_in_failed)
            return
        }

        // Not incremented here, so the token result is dropped only if something else advances the
        // generation in the meantime.
        val attempt = screenGeneration
        screen.value = MerchantScreen.Loading(R.string.loading_sign_in, replace = false)
        val tokenRequest = TokenRequest.Builder(request.configuration, request.clientId)
            .setAuthorizationCode(code)
            .setGrantType("authorization_code")
            .setRedirectUri(request.redirectUri)
            .setCodeVerifier(request.codeVerifier)
            .setNonce(request.nonce)
            .setAdditionalParameters(resource)
            .build()
        authorization.performTokenRequest(tokenRequest) { tokenResponse, _ ->
            if (attempt != screenGeneration) return@performTokenRequest
            // AuthState.update parses the ID token out of the response; parsedIdToken is null when
            // there is none.
            val idToken: IdToken? = tokenResponse?.let {
                AuthState().apply { update(it, null) }.parsedIdToken
            }
            val claims = idToken?.additionalClaims
            val organizationId = claims?.get("https://identity.1above.io/claims/org_id") as? String
            // The ID token must be meant for this client, name an organization and carry no authorization result.
            val ok = tokenResponse != null &&
                idToken?.audience?.contains(BuildConfig.CLIENT_ID) == true &&
                !organizationId.isNullOrBlank() &&
                claims?.containsKey("https://identity.1above.io/claims/authorization_result") != true &&
                tokenResponse.accessToken?.isBlank() == false &&
                tokenResponse.tokenType.equals("Bearer", ignoreCase = true)
            // `ok` already implies a non-null response; the explicit test lets the compiler treat
            // tokenResponse as non-null below.
            if (tokenResponse == null || !ok) {
                signOut(R.string.sign_in_failed)
                return@performTokenRequest
            }

            accessToken = tokenResponse.accessToken
            accessTokenExpiresAt = tokenResponse.accessTokenExpirationTime
            accessTokenExpiresAt?.let {
                // Schedules expireSession at the expiry instant. A time 5000 ms ahead gives a
                // delay of 5000, and a time already past gives 0, so the timer runs on the next
                // main-loop turn.
                main.postDelayed(expireSession, (it - System.currentTimeMillis()).coerceAtLeast(0))
            }
            loadStorefronts()
        }
    }

    /**
     * Advancing the generation first invalidates every in-flight discovery, token and API
     * callback.
     */
    fun signOut(message: Int? = null) {
        screenGeneration++
        pendingRequest = null
        accessToken = null
        accessTokenExpiresAt = null
        // Removes a pending expiry timer, so an old session cannot sign a later one out.
        main.removeCallbacks(expireSession)
        screen.value = MerchantScreen.SignedOut(message)
    }

    fun checkExpiry(): Boolean {
        val expiresAt = accessTokenExpiresAt
        // The equality case counts as expired: when expiresAt equals the current time, the user is
        // signed out and false is returned.
        if (expiresAt != null && expiresAt <= System.currentTimeMillis()) {
            signOut(R.string.session_expired)
            return false
        }
        return true
    }

    /**
     * `notice` is passed through to the Storefronts screen, for example the access-denied error
     * from enter.
     */
    fun loadStorefronts(notice: MerchantError? = null) {
        withToken(R.string.loading_storefronts, MerchantApi::list) {
            screen.value = MerchantScreen.Storefronts(it, notice)
        }
    }

    fun enter(storefront: Storefront) {
        // Acts only from the storefront list; a second tap while the check is running finds
        // Loading and is ignored.
        if (screen.value !is MerchantScreen.Storefronts) return
        withToken(R.string.checking_storefront, { token ->
            MerchantApi.detail(token, storefront.id)
        }, replace = true) {
            screen.value = MerchantScreen.Selected(it)
        }
    }

    /**
     * Posted by browserReturned and removed by signOut and onCleared.
     */
    private val expireSession = Runnable {
        signOut(R.string.session_expired)
    }

    private fun <T> withToken(
        message: Int,
        block: (String) -> T,
        replace: Boolean = false,
        success: (T) -> Unit,
    ) {
        if (!checkExpiry()) return
        val token = accessToken ?: return
        // Advancing the generation makes any earlier pending result stale, so only the latest
        // request updates the screen.
        val attempt = ++screenGeneration
        screen.value = MerchantScreen.Loading(message, replace = true)
        scheduler.execute {
            // Exceptions thrown by block are captured in the Result instead of escaping the worker
            // thread.
            val result = runCatching { block(token) }
            main.post {
                // Expiry is checked again because the token may have lapsed during the call.
                if (attempt != screenGeneration || !checkExpiry()) return@post
                result.onSuccess(success).onFailure { failure ->
                    val error = (failure as? MerchantApiException)?.error
                        ?: MerchantError.SERVICE_UNAVAILABLE
                    when {
                        error == MerchantError.UNAUTHENTICATED ->
                            signOut(error.message)
                        // Only callers passing replace (enter) get this case: access denied
                        // reloads the storefront list with the error as its notice.
                        replace && error == MerchantError.STOREFRONT_ACCESS_DENIED ->
                            loadStorefronts(error)
                        else -> screen.value = MerchantScreen.Failed(error)
                    }
                }
            }
        }
    }

    /**
     * Advancing the generation and clearing every message on `main` stops posted results and the
     * expiry timer. shutdownNow interrupts a running API call.
     */
    override fun onCleared() {
        screenGeneration++
        main.removeCallbacksAndMessages(null)
        authorization.dispose()
        scheduler.shutdownNow()
    }
}
