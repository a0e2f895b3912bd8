/*
 * Navigation options block that calls popUpTo(0) on the given builder.
 */
package eu.taldevo.store

import androidx.navigation.NavOptionsBuilder

private object CreatorLoginOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(0)
    }
}
