/*
 * Holds an order with its item list; date and total are kept as strings.
 */
package eu.taldevo.store.data

data class Order(
    val id: Int,
    val date: String,
    val status: String,
    val total: String,
    val items: List<OrderItem>
)
