/*
 * Exception carrying the MerchantError a merchant API call failed with.
 */
package `fun`.entergame.merchant

class MerchantApiException(val error: MerchantError) : Exception()
