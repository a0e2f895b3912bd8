/*
 * Unchecked exception carrying an optional code and an optional required level.
 */
package eu.taldevo.store.data

class PermessoNegato(
    msg: String,
    val codice: String?,
    val livelloRichiesto: Int?
) : RuntimeException(msg)
