/*
 * Pairs storefront rows with an optional web setup state, null by default.
 */
package `fun`.entergame.merchant

data class StorefrontOverview(
    val rows: List<Storefront>,
    val webSetup: WebSetup? = null,
)
