package eu.taldevo.store.data

/**
 * Dati di connessione alla vetrina.
 */
data class Connessione(
    val baseUrl: String,
    val wpUserId: Int,
    val wpToken: String,
    val wpUserCode: String,
    /**
     * Chiave per rinnovare il token senza rifare il login.
     */
    val wpRenewalKey: String,
    val email: String,
    val displayName: String
) {
    /**
     * An empty token or user code counts as logged out, even with a user id and a renewal key
     * present.
     */
    val isLoggedIn get() = wpToken.isNotBlank() && wpUserCode.isNotBlank()
}
