/*
 * Postal address in which each field defaults to an empty string, so a partial address needs no
 * nulls.
 */
package eu.taldevo.store.data

data class Address(
    val firstName: String = "",
    val lastName: String = "",
    val company: String = "",
    val address1: String = "",
    val address2: String = "",
    val city: String = "",
    val postcode: String = "",
    val country: String = "",
    val phone: String = ""
)
