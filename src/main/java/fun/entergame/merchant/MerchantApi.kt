/*
 * Fetches a user's merchant storefronts, or one storefront's details, from the API as
 * bearer-authenticated JSON requests. Both public calls go through request, which turns HTTP
 * statuses into a MerchantApiException carrying a MerchantError, and through storefront, which
 * maps each JSON row to a Storefront. When list gets no storefronts, it asks the first-storefront
 * endpoint whether web setup can create or resume one.
 */
package `fun`.entergame.merchant

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object MerchantApi {
  fun list(token: String): StorefrontOverview {
    // Staff accounts that are refused the listing retry it as a POST.
    val storefrontsResponse = try {
      request(storefrontsPath, token)
    } catch (error: MerchantApiException) {
      if (error.error != MerchantError.STAFF_ACCESS_DENIED) throw error
      request(storefrontsPath, token, "POST")
    }
    // A missing registered flag counts as registered; false leaves storefronts null, which later
    // separates an unregistered user from one with an empty list.
    val registered = storefrontsResponse.optBoolean("registered", true)
    val storefronts = if (registered) {
      val rows = storefrontsResponse.getJSONArray("storefronts")
      List(rows.length()) { storefront(rows.getJSONObject(it)) }
    } else null
    if (!storefronts.isNullOrEmpty()) return StorefrontOverview(storefronts)

    // No assigned storefronts: ask whether one can be created or resumed on the web.
    val setupResponse = try {
      request("$merchantPath/first-storefront", token)
    } catch (error: MerchantApiException) {
      // Only a registered user with an empty list gets the empty overview here; an unregistered
      // user's refusal is rethrown.
      if (error.error == MerchantError.STAFF_ACCESS_DENIED && storefronts != null)
        return StorefrontOverview(storefronts)
      throw error
    }
    val setup = when {
      setupResponse.getBoolean("canCreate") -> WebSetup.CREATE
      setupResponse["storefront"] is JSONObject -> WebSetup.RESUME
      else -> null
    }
    // An unregistered user with nothing to create or resume is reported as a staff refusal, e.g.
    // registered=false, canCreate=false and no storefront object.
    if (setup == null && storefronts == null) {
      throw MerchantApiException(MerchantError.STAFF_ACCESS_DENIED)
    }
    return StorefrontOverview(storefronts.orEmpty(), setup)
  }

  fun detail(token: String, id: String): Storefront {
    val storefront = storefront(
      request("$storefrontsPath/${Uri.encode(id)}", token),
    )
    // Throws IllegalStateException if the returned storefront is not the one asked for.
    check(storefront.id == id)
    return storefront
  }

  private fun request(
    path: String,
    token: String,
    method: String = "GET",
  ) = httpConnection("${BuildConfig.API_ORIGIN}$path").run {
    try {
      requestMethod = method
      setRequestProperty("Authorization", "Bearer $token")
      setRequestProperty("Accept", "application/json")
      when (responseCode) {
        HttpURLConnection.HTTP_OK ->
          inputStream.bufferedReader().use { JSONObject(it.readText()) }
        HttpURLConnection.HTTP_UNAUTHORIZED ->
          throw MerchantApiException(MerchantError.UNAUTHENTICATED)
        HttpURLConnection.HTTP_FORBIDDEN -> {
          // A missing error body or an unknown code falls back to SERVICE_UNAVAILABLE.
          val code = errorStream?.bufferedReader()?.use {
            JSONObject(it.readText()).optString("code")
          }
          throw MerchantApiException(
            when (code) {
              "STAFF_ACCESS_DENIED" -> MerchantError.STAFF_ACCESS_DENIED
              "INSUFFICIENT_SCOPE" -> MerchantError.INSUFFICIENT_SCOPE
              "STOREFRONT_ACCESS_DENIED" -> MerchantError.STOREFRONT_ACCESS_DENIED
              else -> MerchantError.SERVICE_UNAVAILABLE
            },
          )
        }
        else -> throw MerchantApiException(MerchantError.SERVICE_UNAVAILABLE)
      }
    } finally {
      // Runs on both return and throw, so every status releases the connection.
      disconnect()
    }
  }

  private fun storefront(json: JSONObject): Storefront {
    val tenant = json.getJSONObject("tenant")
    val country = tenant.getString("country")
    // Any other country fails with IllegalStateException, aborting the whole list or detail call.
    check(country == "US" || country == "CN")
    return Storefront(
      id = json.getString("id"),
      name = json.getString("name"),
      tenant = tenant.getString("name"),
      country = country,
      timeZone = tenant.getString("timeZone"),
    )
  }

  private const val merchantPath = "/v1/entertainment/merchant"
  private const val storefrontsPath = "$merchantPath/storefronts"
}

fun httpConnection(url: String) =
  (URL(url).openConnection() as HttpURLConnection).apply {
    // Redirects are not followed, so a 3xx response reaches request's else branch and becomes
    // SERVICE_UNAVAILABLE.
    instanceFollowRedirects = false
    connectTimeout = 8000
    readTimeout = 8000
    useCaches = false
  }
