/*
 * Profile of a signed-in user; creator defaults to false and siteUrl to null.
 */
package eu.taldevo.store.data

data class Account(
    val wpUserId: Int,
    val email: String,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val creator: Boolean = false,
    val siteUrl: String? = null
)
