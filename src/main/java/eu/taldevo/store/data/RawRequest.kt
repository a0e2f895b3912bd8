package eu.taldevo.store.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Esegue una richiesta JSON verso una URL completa e restituisce il corpo della
 * risposta come stringa. Lancia [Api.Scaduta] su 401 in modalita normale, [PermessoNegato]
 * su 403 in modalita normale, o un `RuntimeException` col messaggio del sito negli altri casi
 * di errore.
 */
internal suspend fun rawRequest(
    url: String,
    corpo: JSONObject?,
    rinnovo: Boolean,
    conn: Connessione?,
    metodo: String,
    nonce: String?
): String {
    val connessioneHttp = URL(url).openConnection() as HttpURLConnection
    connessioneHttp.requestMethod = metodo
    connessioneHttp.connectTimeout = 15_000
    connessioneHttp.readTimeout = 60_000
    connessioneHttp.setRequestProperty("Accept", "application/json")

    if (conn != null) {
        connessioneHttp.setRequestProperty("Authorization", "Bearer ${conn.wpToken}")
        connessioneHttp.setRequestProperty("X-User-Code", conn.wpUserCode)
    }
    // A null or blank nonce sends no header instead of an empty one.
    if (!nonce.isNullOrBlank()) {
        connessioneHttp.setRequestProperty("X-WP-Nonce", nonce)
    }

    // A body is written only when one is given, and writing it sends the request before the status
    // code is read.
    if (corpo != null) {
        connessioneHttp.doOutput = true
        connessioneHttp.setRequestProperty("Content-Type", "application/json")
        connessioneHttp.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
    }

    val codice = connessioneHttp.responseCode
    // Only a 2xx status reads the normal stream; for any other status the body comes from the
    // error stream, which can be null, so the text is then empty.
    val flusso = if (codice in 200..299) connessioneHttp.inputStream else connessioneHttp.errorStream
    val testo = flusso?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    connessioneHttp.disconnect()

    // The body is parsed whatever the status, and text that is not JSON leaves this null, so the
    // fallback messages are used.
    val jsonErrore = runCatching { JSONObject(testo) }.getOrNull()
    // Il messaggio spedito dal sito ("messaggio"), oppure "errore", se non vuoti.
    val messaggioErrore = jsonErrore?.optString("messaggio")?.takeIf { it.isNotBlank() }
        ?: jsonErrore?.optString("errore")?.takeIf { it.isNotBlank() }

    return when (codice) {
        // With a renewal key, 401 means the key itself was refused, so retrying with it would fail
        // again and a new login is needed.
        401 -> when {
            rinnovo -> throw RuntimeException(messaggioErrore ?: "Chiave di rinnovo non valida, serve rifare il login.")
            // Senza connessione la richiesta e un login: non c'e nessun token da rinnovare.
            conn == null -> throw RuntimeException(messaggioErrore ?: "Login rifiutato dal sito.")
            else -> throw Api.Scaduta(messaggioErrore ?: "Credenziali scadute")
        }
        // Azione non permessa per questo account: non e una scadenza.
        403 -> when {
            // With a renewal key or on login, 403 is treated like 401 rather than as a missing
            // permission.
            rinnovo -> throw RuntimeException(messaggioErrore ?: "Chiave di rinnovo non valida, serve rifare il login.")
            conn == null -> throw RuntimeException(messaggioErrore ?: "Login rifiutato dal sito.")
            else -> throw PermessoNegato(
                messaggioErrore ?: "Questa azione non è permessa.",
                jsonErrore?.optString("codice")?.takeIf { it.isNotBlank() },
                jsonErrore?.takeIf { it.has("livello_richiesto") }
                    ?.optInt("livello_richiesto")
            )
        }
        in 200..299 -> testo
        else -> throw RuntimeException(messaggioErrore ?: "HTTP $codice: ${testo.take(200)}")
    }
}
