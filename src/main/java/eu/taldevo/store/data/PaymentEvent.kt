/*
 * Records one payment event; id, status, amount and date are all plain strings.
 */
package eu.taldevo.store.data

data class PaymentEvent(
    val id: String,
    val status: String,
    val amount: String,
    val date: String
)
