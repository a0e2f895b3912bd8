/*
 * Shows the sign-in page. The button gets a Google ID token through GoogleAuth, passes it with the
 * site address to loginConGoogle and, if both calls succeed, calls onLoginRiuscito. Any exception
 * becomes the error text under the button. A session-expired message passed in on entry stays for
 * this screen's whole lifetime and is reported as shown once.
 */
package eu.taldevo.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import eu.taldevo.store.auth.GoogleAuth
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.SessionStore
import kotlinx.coroutines.launch

@Composable
internal fun LoginScreen(
    onLoginRiuscito: () -> Unit,
    sessionStore: SessionStore,
    api: Api,
    messaggioSessioneScaduta: String?,
    onMessaggioSessioneMostrato: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var inCorso by remember { mutableStateOf(false) }
    var errore by remember { mutableStateOf<String?>(null) }
    // Il messaggio resta su questa schermata, ma si segnala mostrato: non torna alla prossima.
    val scaduta = remember { messaggioSessioneScaduta }
    // Keyed on the remembered value, so the callback fires once per screen and not on every
    // recomposition.
    LaunchedEffect(scaduta) { if (scaduta != null) onMessaggioSessioneMostrato() }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally,
    ) {
        Text(context.getString(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        scaduta?.let { Errore(it) }
        // inCorso keeps the button off until the attempt ends, and the previous error is cleared
        // before a new try.
        Button(enabled = !inCorso, onClick = {
            inCorso = true
            errore = null
            scope.launch {
                try {
                    // The web client id comes from string resources, and the token is obtained
                    // before any request reaches the site.
                    val token = GoogleAuth(context, context.getString(R.string.google_web_client_id)).idToken()
                    api.loginConGoogle(SessionStore.indirizzoSito, token)
                    onLoginRiuscito()
                } catch (e: Exception) {
                    errore = e.message
                }
                // Reset after both success and failure, so a failed attempt can be retried with
                // the same button.
                inCorso = false
            }
        }) { Text("Accedi con Google") }
        errore?.let { Errore(it) }
    }
}
