package eu.taldevo.store.data

import org.json.JSONObject

/**
 * Legge un testo dal JSON facendo si che un valore JSON nullo resti null, invece di diventare
 * la stringa letterale "null". Anche un testo vuoto o di soli spazi diventa null.
 */
internal fun JSONObject.optStringOrNull(chiave: String): String? =
    if (isNull(chiave)) null else optString(chiave).takeIf { it.isNotBlank() }
