/*
 * Callback that pushes the "account" route with default navigation options.
 */
package eu.taldevo.store

import androidx.navigation.NavHostController

internal class NavigateToAccountAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.navigate("account")
    }
}
