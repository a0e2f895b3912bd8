/*
 * One line of an order: name, integer quantity, and price kept as text.
 */
package eu.taldevo.store.data

data class OrderItem(
    val name: String,
    val quantity: Int,
    val price: String
)
