package eu.taldevo.store

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function type, so it can be passed straight to LaunchedEffect as its block.
 */
private class ProductsLoginRedirect(private val nav: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing the back stack keeps Back from returning to a screen that needs a connection.
        nav.navigate("login") { popUpTo(0) }
    }
}
