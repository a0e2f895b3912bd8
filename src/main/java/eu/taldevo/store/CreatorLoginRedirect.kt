package eu.taldevo.store

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function type, so it can be passed straight to LaunchedEffect.
 */
internal class CreatorLoginRedirect(private val nav: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing the back stack keeps Back from returning to the creator screen.
        nav.navigate("login") { popUpTo(0) }
    }
}
