package eu.taldevo.store

import androidx.navigation.NavHostController

/**
 * Goes home after login with login popped, so back does not return to it.
 */
internal class NavigateHomeAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("home", PopUpToLoginOptions)
    }
}

/**
 * Goes home from the start route on an emptied back stack.
 */
internal class OpenHomeAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("home", PopUpToStartOptions)
    }
}
