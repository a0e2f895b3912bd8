/*
 * Renders the login destination. LoginScreen gets the session store, the API, the current
 * expired-session message and two callbacks: one navigates home while popping "login" inclusively,
 * and the other clears the message.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.SessionStore

internal class LoginRoute(
    private val sessionStore: SessionStore,
    private val api: Api,
    private val nav: NavHostController,
    private val messaggioSessioneScaduta: MutableState<String?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading messaggioSessioneScaduta.value here subscribes this composable, so clearing it
        // recomposes with null; remember keeps one clearing callback across recompositions.
        LoginScreen(
            onLoginRiuscito = NavigateHomeAction(nav),
            sessionStore = sessionStore,
            api = api,
            messaggioSessioneScaduta = messaggioSessioneScaduta.value,
            onMessaggioSessioneMostrato = remember { ClearSessionMessageOnLogin(messaggioSessioneScaduta) },
        )
    }
}
