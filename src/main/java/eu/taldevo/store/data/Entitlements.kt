/*
 * Wraps the single servicepay flag, compared by value like any data class.
 */
package eu.taldevo.store.data

data class Entitlements(
    val servicepay: Boolean
)
