/*
 * Callback that navigates to the "products" route with default options.
 */
package eu.taldevo.store

import androidx.navigation.NavHostController

private class NavigateToProducts(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("products")
    }
}
