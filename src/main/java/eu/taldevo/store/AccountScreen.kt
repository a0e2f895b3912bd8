/*
 * Builds the account page. For each new connection it loads the account into editable name,
 * surname and email states. It loads orders, downloads and addresses separately through carica, so
 * each section appears only once its own result arrives. Saving launches salvaModifiche with the
 * field states, the account, the outcome message and the salvando flag, and the Salva button is
 * disabled while salvando is true. Each address kind gets its own ModuloIndirizzo form, which
 * keeps nine field states and posts them back as an Address.
 */
package eu.taldevo.store

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import eu.taldevo.store.data.Account
import eu.taldevo.store.data.Address
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import kotlinx.coroutines.launch

@Composable
internal fun AccountScreen(connessione: Connessione, api: Api, onApriMenu: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nome = remember { mutableStateOf("") }
    val cognome = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val nuovaPassword = remember { mutableStateOf("") }
    val account = remember { mutableStateOf<Account?>(null) }
    val esito = remember { mutableStateOf<String?>(null) }
    val salvando = remember { mutableStateOf(false) }
    // Keyed on the connection, so a new session reloads the profile. On failure only the message
    // is kept and the fields keep their current values, which are empty on the first load.
    LaunchedEffect(connessione) {
        runCatching { api.ilMioAccount(connessione) }.fold({
            account.value = it
            nome.value = it.firstName
            cognome.value = it.lastName
            email.value = it.email
        }, { esito.value = it.message })
    }
    // carica yields null while a request runs, so these sections stay hidden until each finishes.
    // The three requests are independent, and one failing does not hide the others.
    val ordini = carica(connessione) { api.mieiOrdini(connessione) }
    val download = carica(connessione) { api.mieiDownload(connessione) }
    val indirizzi = carica(connessione) { api.mieiIndirizzi(connessione) }
    Schermata("Account", onApriMenu) {
        item { Campo("Nome", nome) }
        item { Campo("Cognome", cognome) }
        item { Campo("Email", email) }
        // nascosto makes Campo mask the typed text as a password.
        item { Campo("Nuova password (vuota: resta quella di ora)", nuovaPassword, nascosto = true) }
        item {
            // The flag is raised before the coroutine starts, so the button turns off at once;
            // salvaModifiche receives it together with the field states and the loaded account.
            Button(enabled = !salvando.value, onClick = {
                salvando.value = true
                scope.launch { salvaModifiche(api, connessione, nome, cognome, email, nuovaPassword, account, esito, salvando) }
            }) { Text("Salva") }
        }
        esito.value?.let { item { Text(it) } }
        item { Text("I miei ordini", style = MaterialTheme.typography.titleMedium) }
        // onFailure returns the same Result, so the chained onSuccess runs only on success. A null
        // Result, still loading, adds no items at all.
        ordini?.onFailure { item { Errore(it.message) } }?.onSuccess { elenco ->
            if (elenco.isEmpty()) item { Text("Nessun ordine.") }
            // Each order is one text item: a header line, then one line per product, so an order
            // with two products shows the header plus two quantity × name (price) lines.
            for (o in elenco) item {
                Text(
                    "Ordine n. ${o.id} del ${o.date} · ${o.status} · totale ${o.total}" +
                        o.items.joinToString("") { "\n${it.quantity} × ${it.name} (${it.price})" },
                )
            }
        }
        item { Text("I miei download", style = MaterialTheme.typography.titleMedium) }
        download?.onFailure { item { Errore(it.message) } }?.onSuccess { elenco ->
            if (elenco.isEmpty()) item { Text("Nessun download.") }
            for (d in elenco) item {
                // expires is optional; when it is null the label ends right after the download
                // name.
                TextButton({ apriLink(context, d.downloadUrl) }) { Text("${d.productName}: ${d.downloadName}" + (d.expires?.let { " (scade il $it)" } ?: "")) }
            }
        }
        // There is no section heading here because each form prints its own title.
        indirizzi?.onFailure { item { Errore(it.message) } }?.onSuccess {
            item { ModuloIndirizzo("Indirizzo di fatturazione", "billing", it.billing, connessione, api) }
            item { ModuloIndirizzo("Indirizzo di spedizione", "shipping", it.shipping, connessione, api) }
        }
    }
}

/**
 * Labels pair with the field states by index, so this order must match the property list in
 * ModuloIndirizzo and the positional Address call.
 */
private val etichetteIndirizzo = listOf("Nome", "Cognome", "Azienda", "Indirizzo", "Indirizzo (seguito)", "Città", "CAP", "Paese", "Telefono")

@Composable
private fun ModuloIndirizzo(titolo: String, tipo: String, iniziale: Address, conn: Connessione, api: Api) {
    val scope = rememberCoroutineScope()
    // Keyed on the initial address, so a freshly loaded value resets the nine states, read in the
    // same order as etichetteIndirizzo.
    val valori = remember(iniziale) {
        with(iniziale) { listOf(firstName, lastName, company, address1, address2, city, postcode, country, phone) }.map { mutableStateOf(it) }
    }
    var esito by remember { mutableStateOf<String?>(null) }
    Column {
        Text(titolo, style = MaterialTheme.typography.titleMedium)
        etichetteIndirizzo.forEachIndexed { i, etichetta -> Campo(etichetta, valori[i]) }
        Button({
            // The values are copied before launching, so the request sends what was on screen at
            // the moment of the tap.
            val v = valori.map { it.value }
            scope.launch {
                // Rebuilt by position, from v[0] first name to v[8] phone. A failure with no
                // message leaves esito null, so no text is shown.
                esito = runCatching { api.aggiornaIndirizzo(conn, tipo, Address(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])) }
                    .fold({ "Indirizzo salvato." }, { it.message })
            }
        }) { Text("Salva indirizzo") }
        esito?.let { Text(it) }
    }
}
