/*
 * Holds the checkout reply: order id, amount and currency as text, and payment keys.
 */
package eu.taldevo.store.data

data class CheckoutResult(
    val wpOrderId: Int,
    val amount: String,
    val currency: String,
    val paymentIntentId: String,
    val clientSecret: String,
    val publishableKey: String
)
