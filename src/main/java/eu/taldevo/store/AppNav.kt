/*
 * Hosts the whole app. AppNav creates one SessionStore and one Api, keeps the current Connessione
 * in state fed by the store's flow, and wraps a NavHost in a modal drawer built from vociMenu.
 * Every destination receives the same Api, connection state, nav controller, coroutine scope and
 * drawer state. Each destination object is invoked with the composable's animated scope and
 * back-stack entry. The session-expired message is produced here when a live connection turns null
 * and is handed to the start and login routes.
 */
package eu.taldevo.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
@Composable
fun DigitalProductStoreTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

/** Apre il menu laterale nello scope dato, fuori dalla composizione. */
internal fun apriMenu(scope: CoroutineScope, drawerState: DrawerState) {
    // drawerState.open() suspends until the animation ends, which is why it runs in a launched
    // coroutine and not directly inside a click handler.
    scope.launch { drawerState.open() }
}

/**
 * Each route string must match a composable route in the NavHost below; an entry is highlighted
 * when its route equals the current destination.
 */
private val vociMenu = listOf(
    VoceMenu("home", "Home", Icons.Filled.Home),
    VoceMenu("products", "Prodotti", Icons.Filled.ShoppingCart),
    VoceMenu("licenses", "Licenze", Icons.Filled.Lock),
    VoceMenu("account", "Account", Icons.Filled.AccountCircle),
    VoceMenu("creator", "Creator", Icons.Filled.Star),
    VoceMenu("about", "Informazioni", Icons.Filled.Info),
)

@Composable
fun AppNav() {
    val context = LocalContext.current
    // Remembered so that recomposition keeps a single store and a single Api; the store is given
    // the application context.
    val sessionStore = remember { SessionStore(context.applicationContext) }
    val api = remember { Api(sessionStore) }
    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val sessioneCaricata = remember { mutableStateOf(false) }
    val connessione = remember { mutableStateOf<Connessione?>(null) }
    val messaggioSessioneScaduta = remember { mutableStateOf<String?>(null) }
    // Runs once for the host's lifetime. prepara is awaited before the flow is collected, and
    // every emission then updates the shared connection.
    LaunchedEffect(Unit) {
        sessionStore.prepara()
        sessionStore.connessione.collect {
            // Una sessione aperta che si chiude da sé è scaduta: Api esce quando il sito rifiuta il rinnovo.
            if (it == null && connessione.value != null) messaggioSessioneScaduta.value = "Sessione scaduta: accedi di nuovo."
            // Example: a stored session emits a connection, and later a null after a refused
            // renewal. That second emission sets the message because the previous value was
            // non-null, while a null emitted first at startup does not.
            connessione.value = it
            // Stays false until the first emission, null or not, so "no session" and "not read
            // yet" remain distinct states.
            sessioneCaricata.value = true
        }
    }
    val rottaAttuale = nav.currentBackStackEntryAsState().value?.destination?.route
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ModalDrawerSheet {
            for (voce in vociMenu) NavigationDrawerItem(
                label = { Text(voce.etichetta) }, icon = { Icon(voce.icona, null) }, selected = voce.rotta == rottaAttuale,
                onClick = { scope.launch { drawerState.close() }; nav.navigate(voce.rotta) { launchSingleTop = true } },
            )
        }
    }) {
        // start is the first destination; it gets the loaded flag, the connection, the nav
        // controller and the expiry message.
        NavHost(nav, "start") {
            composable("start") {
                // Destination objects are rebuilt on each composition and called like functions
                // with the composable scope and back-stack entry.
                SessionGateContent(sessionStore, api, sessioneCaricata, connessione, nav, messaggioSessioneScaduta)(this, it)
            }
            composable("login") { LoginRoute(sessionStore, api, nav, messaggioSessioneScaduta)(this, it) }
            composable("home") { HomeDestination(api, connessione, nav, scope, drawerState)(this, it) }
            composable("account") { AccountDestination(api, connessione, nav, scope, drawerState)(this, it) }
            composable("products") { ProductsDestination(api, connessione, nav, scope, drawerState)(this, it) }
            composable("licenses") { LicensesDestination(api, connessione, nav, scope, drawerState)(this, it) }
            composable("creator") { CreatorDestination(api, connessione, nav, scope, drawerState)(this, it) }
            composable("about") { AboutContent(scope, drawerState, nav)(this, it) }
        }
    }
}
