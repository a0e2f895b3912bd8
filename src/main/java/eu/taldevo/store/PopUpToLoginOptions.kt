/*
 * Navigation options that pop the stack up to and including "login"; NavigateHomeAction uses them.
 */
package eu.taldevo.store

import androidx.navigation.NavOptionsBuilder

internal object PopUpToLoginOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("login", PopUpToInclusive)
    }
}
