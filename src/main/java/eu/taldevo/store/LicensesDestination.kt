/*
 * Shows the user's licenses. The destination reads the shared connection; without one it navigates
 * to login from an effect and stops. Otherwise it loads that connection's licenses through carica
 * and lists each one as a card. The title bar opens the drawer through apriMenu.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import kotlinx.coroutines.CoroutineScope

internal class LicensesDestination(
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
            // Navigation runs in an effect, not during composition, and the return skips
            // everything below, so nothing is requested without a session.
            LaunchedEffect(Unit) { navigateToLogin(nav) }
            return
        }
        val licenze = carica(connessione) { api.mieLicenze(connessione) }
        Schermata("Le mie licenze", { apriMenu(coroutineScope, drawerState) }) {
            licenze?.onFailure { item { Errore(it.message) } }?.onSuccess { elenco ->
                if (elenco.isEmpty()) item { Text("Nessuna licenza.") }
                // Items are addressed by index, and a LazyColumn composes each card only when it
                // scrolls into view.
                items(elenco.size) { i ->
                    val l = elenco[i]
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            // When the product name is missing, the card shows the product id.
                            Text(l.productName ?: "Prodotto ${l.productId}")
                            Text("Chiave: ${l.licenseKey}")
                            Text("Tipo: ${l.licType} · Dominio: ${l.domain ?: "nessuno"}")
                            // A blank expiry date is shown as "mai", meaning never.
                            Text("${if (l.active) "Attiva" else "Non attiva"} · Scade: ${l.expiryDate.ifBlank { "mai" }}")
                        }
                    }
                }
            }
        }
    }
}
