/*
 * Callback that pushes the "creator" route with default options; AboutContent uses it.
 */
package eu.taldevo.store

import androidx.navigation.NavHostController

internal class NavigateToCreatorAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("creator")
    }
}
