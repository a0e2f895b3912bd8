/*
 * Navigation options that call popUpTo with destination id 0, without setting inclusive.
 */
package eu.taldevo.store

import androidx.navigation.NavOptionsBuilder

internal object PopUpToStartOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(0)
    }
}
