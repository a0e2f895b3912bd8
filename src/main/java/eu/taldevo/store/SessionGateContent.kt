/*
 * Gates the start destination on session loading. While the session is still loading, or once a
 * connection exists, it shows a spinner. Once loading ends without a connection, it shows
 * LoginScreen instead. An effect keyed on both states navigates home as soon as loading ends with
 * a connection present, and a successful login from this screen also opens home.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.SessionStore

internal class SessionGateContent(
    private val sessionStore: SessionStore,
    private val api: Api,
    private val sessioneCaricata: MutableState<Boolean>,
    private val connessione: MutableState<Connessione?>,
    private val nav: NavHostController,
    private val messaggioSessioneScaduta: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The two keys restart the effect whenever either state changes; for example, when loading
        // flips to true with a connection already set, navigation runs at once.
        LaunchedEffect(sessioneCaricata.value, connessione.value) {
            if (sessioneCaricata.value && connessione.value != null) {
                navigateToHome(nav)
            }
        }
        if (sessioneCaricata.value && connessione.value == null) {
            LoginScreen(
                onLoginRiuscito = OpenHomeAction(nav),
                sessionStore = sessionStore,
                api = api,
                messaggioSessioneScaduta = messaggioSessioneScaduta.value,
                onMessaggioSessioneMostrato = remember { ClearSessionMessageAction(messaggioSessioneScaduta) },
            )
        } else {
            // Covers both the not-yet-loaded case and the loaded-with-connection case; the latter
            // shows only while the effect navigates away.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
}
