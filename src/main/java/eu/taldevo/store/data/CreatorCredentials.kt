/*
 * Holds user id, token, code and renewal key; siteUrl defaults to null when omitted.
 */
package eu.taldevo.store.data

data class CreatorCredentials(
    val wpUserId: Int,
    val wpToken: String,
    val wpUserCode: String,
    val wpRenewalKey: String,
    val siteUrl: String? = null
)
