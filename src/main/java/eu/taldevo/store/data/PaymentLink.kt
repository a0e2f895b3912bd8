/*
 * Immutable record of one payment link, with every field held as text.
 */
package eu.taldevo.store.data

data class PaymentLink(
    val id: String,
    val productName: String,
    val status: String,
    val url: String,
    val createdAt: String,
    val amountFormatted: String,
    val currency: String,
)
