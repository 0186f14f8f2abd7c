// Stand-in for the two servers that BuildConfig names: the OpenID Connect provider at ISSUER (a
// plain sign-in stand-in) and the merchant API at API_ORIGIN (a small replacement computing each
// answer from the token and stubs/standin.json). One HTTPS server on 127.0.0.1:443 serves both;
// stubs/hosts points their names here and stubs/standin.p12 holds the certificate for both.
package stubs

import `fun`.entergame.merchant.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private val data = JSONObject(File("stubs/standin.json").readText())
    private val accounts = data.getJSONObject("accounts")
    private val organizations = data.getJSONObject("organizations")
    private class Token(val account: JSONObject, val scopes: List<String>, val expiresAt: Long)
    /** Each code holds the authorize request's parameters and the account signed in. */
    private val codes = ConcurrentHashMap<String, Map<String, String>>()
    private val tokens = ConcurrentHashMap<String, Token>()

    /** Starts the server; in a second sandbox of the same JVM it is already listening. */
    fun start() {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/standin.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers
        try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
                createContext("/") { exchange ->
                    try { answer(exchange) } finally { exchange.close() }
                }
                start()
            }
        } catch (listening: BindException) {
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = when {
            path == "/.well-known/openid-configuration" -> 200 to JSONObject()
                .put("issuer", BuildConfig.ISSUER)
                .put("authorization_endpoint", "${BuildConfig.ISSUER}/authorize")
                .put("token_endpoint", "${BuildConfig.ISSUER}/token")
                .put("jwks_uri", "${BuildConfig.ISSUER}/jwks")
                .put("response_types_supported", JSONArray().put("code"))
                .put("subject_types_supported", JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", JSONArray().put("none"))
                .put("authorization_response_iss_parameter_supported", true)
            path == "/authorize" -> authorize(exchange, form(exchange.requestURI.rawQuery))
            path == "/token" -> token(form(exchange.requestBody.reader().readText()))
            path.startsWith(MERCHANT) -> merchant(exchange, path.removePrefix(MERCHANT))
            else -> 404 to null
        }
        val bytes = body?.toString()?.toByteArray()
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
    }

    /** Signs in the account that the browser names in its Account header. */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>): Pair<Int, JSONObject?> {
        val account = exchange.requestHeaders.getFirst("Account")
        if (account == null || !accounts.has(account)) return 403 to null
        val code = UUID.randomUUID().toString()
        codes[code] = query + ("account" to account)
        exchange.responseHeaders.set(
            "Location",
            "${query["redirect_uri"]}?code=$code&state=${encode(query["state"])}&iss=${encode(BuildConfig.ISSUER)}",
        )
        return 302 to null
    }

    private fun token(form: Map<String, String>): Pair<Int, JSONObject?> {
        val grant = codes.remove(form["code"])
        // Only the code and client_id are compared. The redirect_uri sent with the token request
        // is never checked against the authorize request, although an OAuth server must reject a
        // mismatch when the authorize request included one.
        if (grant == null || form["client_id"] != grant["client_id"]) {
            return 400 to JSONObject().put("error", "invalid_grant")
        }
        val account = accounts.getJSONObject(grant.getValue("account"))
        val lifetime = account.optLong("lifetime", 3600)
        val scopes = strings(account.optJSONArray("scopes")) ?: listOf("openid", "staff:storefronts")
        val now = System.currentTimeMillis() / 1000
        val accessToken = UUID.randomUUID().toString()
        tokens[accessToken] = Token(account, grant["scope"].orEmpty().split(" ").filter { it in scopes }, (now + lifetime) * 1000)
        // Unsigned; an account without an organization gets no organization claim.
        val claims = JSONObject()
            .put("iss", BuildConfig.ISSUER)
            .put("sub", grant["account"])
            .put("aud", grant["client_id"])
            .put("iat", now)
            .put("exp", now + lifetime)
            .put("nonce", grant["nonce"])
            .put("https://identity.1above.io/claims/org_id", account.opt("organization"))
        val idToken = listOf(JSONObject().put("alg", "none"), claims).joinToString(".", postfix = ".") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray())
        }
        return 200 to JSONObject()
            .put("access_token", accessToken)
            .put("token_type", "Bearer")
            .put("expires_in", lifetime)
            .put("id_token", idToken)
    }

    private fun merchant(exchange: HttpExchange, path: String): Pair<Int, JSONObject?> {
        val token = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val account = token?.account
        if (account == null || token.expiresAt <= System.currentTimeMillis() || account.optBoolean("revoked")) return 401 to null
        val organization = organizations.getJSONObject(account.getString("organization"))
        val storefronts = organization.optJSONArray("storefronts") ?: JSONArray()
        // An invited account is staff only as it takes up the invitation, by a POST to the list.
        val staff = when (account.optString("staff", "active")) {
            "active" -> true
            "invited" -> path == "/storefronts" && exchange.requestMethod == "POST"
            else -> false
        }
        fun refused(code: String) = 403 to JSONObject().put("code", code)
        return when {
            "staff:storefronts" !in token.scopes -> refused("INSUFFICIENT_SCOPE")
            !staff -> refused("STAFF_ACCESS_DENIED")
            path == "/storefronts" -> {
                val registered = organization.getBoolean("registered")
                200 to JSONObject().put("registered", registered).put("storefronts", storefronts.takeIf { registered })
            }
            path == "/first-storefront" -> if (account.optBoolean("setup", true)) {
                200 to JSONObject()
                    .put("canCreate", organization.getBoolean("canCreate"))
                    .put("storefront", organization.opt("draft") ?: JSONObject.NULL)
            } else {
                refused("STAFF_ACCESS_DENIED")
            }
            path.startsWith("/storefronts/") -> {
                val id = URLDecoder.decode(path.removePrefix("/storefronts/"), "UTF-8")
                val storefront = List(storefronts.length(), storefronts::getJSONObject).find { it.getString("id") == id }
                when {
                    storefront == null -> 404 to null
                    id !in strings(account.optJSONArray("storefronts")).orEmpty() -> refused("STOREFRONT_ACCESS_DENIED")
                    else -> 200 to storefront
                }
            }
            else -> 404 to null
        }
    }

    private fun strings(array: JSONArray?) = array?.let { List(it.length(), it::getString) }

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
        name to value
    }

    private fun encode(value: String?) = URLEncoder.encode(value.orEmpty(), "UTF-8")

    private const val MERCHANT = "/v1/entertainment/merchant"
}
