/*
 * Shows the home page. It greets the connection's display name, loads that connection's rights
 * through carica and says whether the servicepay right is on. Four buttons then call back to the
 * caller for navigation.
 */
package eu.taldevo.store

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione

@Composable
internal fun HomeScreen(
    connessione: Connessione,
    api: Api,
    onApriMenu: () -> Unit,
    onApriAccount: () -> Unit,
    onApriProdotti: () -> Unit,
    onApriLicenze: () -> Unit,
    onApriCreator: () -> Unit,
) {
    val diritti = carica(connessione) { api.mieiDiritti(connessione) }
    Schermata("Home", onApriMenu) {
        item { Text("Ciao, ${connessione.displayName}!", style = MaterialTheme.typography.headlineSmall) }
        item {
            // Order matters: null means still loading, failure is checked next, so getOrThrow is
            // reached only with a successful result.
            when {
                diritti == null -> Text("Controllo dei diritti…")
                diritti.isFailure -> Errore(diritti.exceptionOrNull()?.message)
                diritti.getOrThrow().servicepay -> Text("ServicePay: attivo")
                else -> Text("ServicePay: assente")
            }
        }
        item { Button(onApriAccount) { Text("Il mio account") } }
        item { Button(onApriProdotti) { Text("Sfoglia i prodotti") } }
        item { Button(onApriLicenze) { Text("Le mie licenze") } }
        item { Button(onApriCreator) { Text("Area creator") } }
    }
}
