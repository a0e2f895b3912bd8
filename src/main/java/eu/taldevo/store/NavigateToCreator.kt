/*
 * Callback that navigates to the "creator" route with default options.
 */
package eu.taldevo.store

import androidx.navigation.NavHostController

private class NavigateToCreator(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("creator")
    }
}
