package eu.taldevo.store.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import eu.taldevo.accesso.Forziere
import eu.taldevo.accesso.ForzierePonte
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

// Persiste il JWT di sessione di WordPress tra un avvio e l'altro.
// Le informazioni della sessione sono conservate nel Forziere.
class SessionStore(private val context: Context) {

    // Lo stato è in memoria (per far reagire la UI), ma viene caricato dal
    // Forziere una volta sola.
    val connessione: Flow<Connessione?> get() = stato

    // Da richiamare all'avvio: porta dal vecchio deposito l'eventuale sessione
    // e carica la sessione nella memoria.
    suspend fun prepara() {
        // The flag is set before any suspension point, so a second call made while the first is
        // still running returns at once and may see the state not yet loaded.
        if (preparato) return
        preparato = true
        travasaDalVecchio()
        // Allinea dalle app sorelle; un errore qui non blocca l'avvio.
        runCatching { ForzierePonte.allineaDalleSorelle(context) }
        stato.value = leggi()
    }

    suspend fun salva(c: Connessione) {
        Forziere(context).apply {
            wpToken = c.wpToken
            wpCodice = c.wpUserCode
            wpChiaveRinnovo = c.wpRenewalKey
            wpUserId = c.wpUserId
            // Blank email or name leaves the stored value unchanged instead of erasing it.
            if (c.email.isNotBlank()) this.email = c.email
            if (c.displayName.isNotBlank()) nome = c.displayName
            // The code expires 24 hours after saving: 24 × 60 × 60 × 1000 = 86,400,000 ms added to
            // the current time.
            wpCodiceScadeA = System.currentTimeMillis() + 24L * 60L * 60L * 1000L
        }
        stato.value = c
    }

    suspend fun esci() {
        Forziere(context).svuota()
        // Chiude davvero anche col vecchio deposito, altrimenti al prossimo
        // avvio la sessione rinascerebbe da lì.
        context.dataStore.edit { it.clear() }
        stato.value = null
    }

    private fun leggi(): Connessione? {
        val f = Forziere(context)
        val token = f.wpToken.orEmpty()
        // A blank or missing token means no open session.
        if (token.isBlank()) return null
        return Connessione(
            indirizzoSito,
            f.wpUserId,
            token,
            f.wpCodice.orEmpty(),
            f.wpChiaveRinnovo.orEmpty(),
            f.email.orEmpty(),
            f.nome.orEmpty(),
        )
    }

    // Riprende una volta la sessione dal vecchio DataStore, se c'è, e poi lo
    // svuota.
    private suspend fun travasaDalVecchio() {
        // An unreadable old store is treated as empty and does not block startup.
        val vecchio = runCatching { context.dataStore.data.first() }.getOrNull() ?: return
        val token = vecchio[SessionKeys.WP_TOKEN]
        if (token.isNullOrBlank()) return
        val f = Forziere(context)
        // An existing Forziere session wins: the old one is then only discarded, never copied over
        // it.
        if (!f.haWordpress()) {
            f.wpToken = token
            f.wpCodice = vecchio[SessionKeys.WP_USER_CODE].orEmpty()
            f.wpChiaveRinnovo = vecchio[SessionKeys.WP_RENEWAL_KEY].orEmpty()
            f.wpUserId = vecchio[SessionKeys.WP_USER_ID]?.toIntOrNull() ?: 0
            vecchio[SessionKeys.EMAIL]?.takeIf { it.isNotBlank() }?.let { f.email = it }
            vecchio[SessionKeys.DISPLAY_NAME]?.takeIf { it.isNotBlank() }?.let { f.nome = it }
            // Zero marks the code as already expired, since the old store kept no expiry time.
            f.wpCodiceScadeA = 0L
        }
        // Cleared in both branches so the old session is taken over at most once.
        context.dataStore.edit { it.clear() }
    }

    companion object {
        // Lo stato di "sessione aperta" è uno per tutta l'app, non uno per
        // SessionStore: tutte le istanze lo condividono.
        private val stato = MutableStateFlow<Connessione?>(null)
        private var preparato = false

        // L'indirizzo del sito, uno per login e sessione salvata; una prova lo punta altrove.
        var indirizzoSito = "https://agenzia.example/agenzia"
    }
}
