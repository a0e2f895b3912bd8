/*
 * Home destination that picks between a login redirect and the home screen, based on whether the
 * shared connection state holds a value. While it is non-null, the screen receives the connection,
 * the api and callbacks that each push a fixed route onto the back stack.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione

import kotlinx.coroutines.CoroutineScope

// La connessione è passata come oggetto MutableState: si legge dentro, e Compose ricompone da sola.
internal class HomeDestination(
    private val api: Api,
    private val connessioneState: MutableState<Connessione?>,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val connessione = connessioneState.value
        // A null connection takes the redirect branch. Once the state holds a value again, the
        // next composition leaves this branch and shows the screen.
        if (connessione == null) {
            // Senza connessione si torna al login, svuotando il back stack.
            LaunchedEffect(Unit) {
                // The effect runs once per entry into this branch, so repeated recompositions
                // while the state stays null do not navigate again.
                nav.navigate("login") { popUpTo(0) }
            }
        } else {
            // Unlike the login redirect, these navigate calls use default options. Each one adds
            // its route on top of home, so back returns here.
            HomeScreen(
                connessione = connessione,
                api = api,
                onApriMenu = { apriMenu(coroutineScope, drawerState) },
                onApriAccount = { nav.navigate("account") },
                onApriProdotti = { nav.navigate("products") },
                onApriLicenze = { nav.navigate("licenses") },
                onApriCreator = { nav.navigate("creator") },
            )
        }
    }
}
