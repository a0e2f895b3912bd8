/*
 * Shows the creator area. Without a shared connection, CreatorDestination starts a one-shot effect
 * with CreatorLoginRedirect; otherwise it renders CreatorScreen, which loads the account and the
 * rights for that connection. A non-creator sees only a button that calls diventaCreator. A
 * creator sees the site address and, if the servicepay right is set, AreaServicePay.
 * AreaServicePay switches between payment links and coupons and keeps eight text field states.
 * After each successful create it bumps a version counter, which makes carica reload the link and
 * coupon lists.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.PaymentLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreatorDestination(
    private val api: Api,
    private val connessioneState: MutableState<Connessione?>,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val connessione = connessioneState.value
        if (connessione == null) {
            // Keyed on Unit, so the redirect runs once while this composition stays in the
            // no-connection branch.
            LaunchedEffect(Unit, CreatorLoginRedirect(nav))
        } else {
            CreatorScreen(connessione, api, CreatorOpenMenu(coroutineScope, drawerState))
        }
    }
}

@Composable
private fun CreatorScreen(conn: Connessione, api: Api, onApriMenu: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds only the error from diventaCreator; a successful call sets it back to null.
    var errore by remember { mutableStateOf<String?>(null) }
    // Diventando creator cambiano le credenziali della sessione, quindi la connessione: si ricarica tutto.
    val account = carica(conn) { api.ilMioAccount(conn) }
    val diritti = carica(conn) { api.mieiDiritti(conn) }
    Schermata("Area creator", onApriMenu) {
        errore?.let { item { Errore(it) } }
        // Null while loading, so only a possible error shows until the account arrives.
        account?.onFailure { item { Errore(it.message) } }?.onSuccess { a ->
            if (!a.creator) {
                item {
                    // exceptionOrNull is null on success, which clears the error. The account is
                    // not reloaded here: it reloads only when the connection key of carica
                    // changes.
                    Button({ scope.launch { errore = runCatching { api.diventaCreator(conn) }.exceptionOrNull()?.message } }) {
                        Text("Diventa creator")
                    }
                }
                // Leaves the success block early, so a non-creator sees neither the site line nor
                // the rights section.
                return@onSuccess
            }
            item { Text("Il tuo sito: ${a.siteUrl ?: "non ancora pronto"}") }
            diritti?.onFailure { item { Errore(it.message) } }?.onSuccess {
                // Rights are read only for creators, and the servicepay flag chooses between the
                // whole section and a notice.
                item { if (it.servicepay) AreaServicePay(conn, api) else Text("ServicePay non è attivo per questo account.") }
            }
        }
    }
}

@Composable
private fun AreaServicePay(conn: Connessione, api: Api) {
    val scope = rememberCoroutineScope()
    // 0 shows the payment links, 1 shows the coupons.
    val sezione = remember { mutableIntStateOf(0) }
    // Starts as a link with every field empty. While its id is empty, no payments are requested
    // and the payments block stays hidden.
    val selezionato = remember { mutableStateOf(PaymentLink("", "", "", "", "", "", "")) }
    // Used as a carica key for both lists, so each increment makes them load again.
    var versione by remember { mutableIntStateOf(0) }
    var errore by remember { mutableStateOf<String?>(null) }
    // Eight states by index: 0 product, 1 amount, 2 currency (starts as EUR), 3 coupon, 4 customer
    // email, 5 coupon name, 6 percentage, 7 fixed amount.
    val campi = remember { List(8) { mutableStateOf(if (it == 2) "EUR" else "") } }
    val (prodotto, importo, valuta, coupon, emailCliente) = campi
    // List destructuring in Kotlin stops at five components, so the three coupon fields come from
    // the tail left after dropping the first five.
    val (nomeCoupon, percentuale, importoFisso) = campi.drop(5)
    val links = carica(conn, versione) { api.elencoLinkPagamento(conn) }
    val coupons = carica(conn, versione) { api.elencoCoupon(conn) }
    val link = selezionato.value
    // Keyed on the selected id, so choosing another link fetches that link's payments.
    val pagamenti = carica(conn, link.id) { if (link.id.isEmpty()) emptyList() else api.pagamentiDiLink(conn, link.id) }
    // Runs an action, keeps its error message or null, and increments versione only on success.
    // For example, a create that throws leaves versione as it was, so the lists are not reloaded.
    fun esegui(azione: suspend () -> Unit) = scope.launch {
        errore = runCatching { azione() }.exceptionOrNull()?.message
        if (errore == null) versione++
    }
    Column {
        Text("ServicePay", style = MaterialTheme.typography.titleMedium)
        Row {
            // La sezione mostrata ha il suo pulsante spento.
            TextButton(ServicePaySezioneZero(sezione), enabled = sezione.intValue != 0) { Text("Collegamenti") }
            TextButton(ServicePaySezioneUno(sezione), enabled = sezione.intValue != 1) { Text("Coupon") }
        }
        errore?.let { Errore(it) }
        if (sezione.intValue == 0) {
            links?.onFailure { Errore(it.message) }?.onSuccess { elenco ->
                for (l in elenco) TextButton(ServicePaySelezionaLink(l, selezionato)) {
                    Text("${l.productName} · ${l.amountFormatted} ${l.currency} · ${l.status}\n${l.url}")
                }
            }
            if (link.id.isNotEmpty()) {
                Text("Pagamenti di ${link.productName}")
                pagamenti?.onFailure { Errore(it.message) }?.onSuccess { elenco ->
                    if (elenco.isEmpty()) Text("Nessun pagamento.")
                    for (p in elenco) Text("${p.date} · ${p.amount} · ${p.status}")
                }
            }
            Campo("Prodotto", prodotto)
            Campo("Importo", importo)
            Campo("Valuta", valuta)
            Campo("Coupon (facoltativo)", coupon)
            Campo("Email del cliente (facoltativa)", emailCliente)
            Button({
                esegui {
                    // A decimal comma is accepted, so 49,50 becomes 49.5. Text that still fails to
                    // parse throws inside esegui and shows up as the error.
                    val cifra = importo.value.replace(',', '.').toDoubleOrNull() ?: error("Importo non valido.")
                    // A blank coupon or blank email is sent as null.
                    api.creaLinkPagamento(conn, prodotto.value, cifra, valuta.value, coupon.value.ifBlank { null }, emailCliente.value.ifBlank { null })
                }
            }) { Text("Crea collegamento") }
        } else {
            coupons?.onFailure { Errore(it.message) }?.onSuccess { elenco ->
                for (c in elenco) Text("${c.name} · ${c.percentOff?.let { "$it%" } ?: c.amountOff} · ${if (c.active) "attivo" else "non attivo"}")
            }
            Campo("Nome del coupon", nomeCoupon)
            Campo("Sconto in percentuale", percentuale)
            Campo("oppure importo fisso", importoFisso)
            Button({
                // The percentage is parsed like the amount, but an invalid value becomes null and
                // does not raise an error; a blank fixed amount is also sent as null.
                esegui { api.creaCoupon(conn, nomeCoupon.value, percentuale.value.replace(',', '.').toDoubleOrNull(), importoFisso.value.ifBlank { null }) }
            }) { Text("Crea coupon") }
        }
    }
}
