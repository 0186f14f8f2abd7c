/*
 * Gives the two web setup states a StorefrontOverview can carry.
 */
package `fun`.entergame.merchant

enum class WebSetup {
    CREATE,
    RESUME,
}
