/*
 * Holds one license record; productName and domain may be null, and all dates stay strings.
 */
package eu.taldevo.store.data

data class License(
    val id: Int,
    val licenseKey: String,
    val productId: Int,
    val productName: String?,
    val domain: String?,
    val licType: String,
    val active: Boolean,
    val expiryDate: String,
    val created: String
)
