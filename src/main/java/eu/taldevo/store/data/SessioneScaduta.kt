package eu.taldevo.store.data

/**
 * Eccezione che segnala una sessione scaduta: l'utente deve rifare il login.
 */
class SessioneScaduta(msg: String) : RuntimeException(msg)
