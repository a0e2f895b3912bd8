/*
 * Products destination that renders the products screen only while the shared connection state
 * holds a value, and otherwise redirects to login. The screen gets the connection, the api, a menu
 * callback and one route callback that pushes the account route onto the back stack.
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
internal class ProductsDestination(
    private val api: Api,
    private val connessioneState: MutableState<Connessione?>,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val connessione = connessioneState.value
        // When the state holds null, the redirect branch is taken. A value set later is picked up
        // on the next composition, and the screen is shown instead.
        if (connessione == null) {
            // Senza connessione si torna al login, svuotando il back stack.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the navigation runs once per entry into this branch rather
                // than on each recomposition.
                nav.navigate("login") { popUpTo(0) }
            }
        } else {
            // Only the account route is reachable from here. It is pushed with default options, so
            // back returns to products.
            ProductsScreen(
                connessione = connessione,
                api = api,
                onApriMenu = { apriMenu(coroutineScope, drawerState) },
                onApriAccount = { nav.navigate("account") },
            )
        }
    }
}
