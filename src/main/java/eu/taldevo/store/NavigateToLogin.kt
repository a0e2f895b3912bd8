package eu.taldevo.store

import androidx.navigation.NavHostController

/**
 * Opens login on an emptied back stack, so back cannot reach screens from the old session.
 */
internal suspend fun navigateToLogin(nav: NavHostController) {
    nav.navigate("login", PopUpToStartOptions)
}

/**
 * Opens home on an emptied back stack, so back cannot return to the start route or to login.
 */
internal suspend fun navigateToHome(nav: NavHostController) {
    nav.navigate("home", PopUpToStartOptions)
}
