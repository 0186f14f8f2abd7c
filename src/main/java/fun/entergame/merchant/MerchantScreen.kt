/*
 * Screen states from loading and browser sign-in through storefront list and selection to failure;
 * message fields are string resource IDs, and Storefronts may carry an error notice.
 */
package `fun`.entergame.merchant

import net.openid.appauth.AuthorizationRequest

sealed interface MerchantScreen {
  data class Loading(val message: Int, val replace: Boolean) : MerchantScreen
  data class OpenBrowser(val request: AuthorizationRequest) : MerchantScreen
  data class SignedOut(val message: Int? = null) : MerchantScreen
  data class Storefronts(val result: StorefrontOverview, val notice: MerchantError?) : MerchantScreen
  data class Selected(val storefront: Storefront) : MerchantScreen
  data class Failed(val error: MerchantError) : MerchantScreen
}
