/*
 * A coupon as Api reads it; percentOff is null when absent or JSON null.
 */
package eu.taldevo.store.data

data class Coupon(
    val id: String,
    val name: String,
    val percentOff: Double?,
    val amountOff: String?,
    val active: Boolean
)
