/*
 * Holds one storefront's details; enter passes its id to MerchantApi.detail.
 */
package `fun`.entergame.merchant

data class Storefront(
    val id: String,
    val name: String,
    val tenant: String,
    val country: String,
    val timeZone: String,
)
