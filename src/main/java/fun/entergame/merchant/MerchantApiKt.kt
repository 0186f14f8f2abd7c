@file:JvmName("MerchantApiKt")

package `fun`.entergame.merchant

import java.net.HttpURLConnection
import java.net.URL

fun httpConnection(url: String) =
  (URL(url).openConnection() as HttpURLConnection).apply {
    // A redirect is not followed, so request reports it as SERVICE_UNAVAILABLE.
    instanceFollowRedirects = false
    connectTimeout = 8000
    readTimeout = 8000
    useCaches = false
  }
