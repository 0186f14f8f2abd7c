/*
 * Failure kinds of merchant API calls, each paired with a string resource ID for its user-facing
 * message.
 */
package `fun`.entergame.merchant

enum class MerchantError(val message: Int) {
  UNAUTHENTICATED(R.string.session_expired),
  INSUFFICIENT_SCOPE(R.string.insufficient_scope),
  STAFF_ACCESS_DENIED(R.string.staff_access_denied),
  STOREFRONT_ACCESS_DENIED(R.string.storefront_access_denied),
  SERVICE_UNAVAILABLE(R.string.service_unavailable),
}
