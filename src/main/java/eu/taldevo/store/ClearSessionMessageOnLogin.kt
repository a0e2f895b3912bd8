/*
 * Nulls the shared expired-session message; LoginRoute hands it to LoginScreen as
 * onMessaggioSessioneMostrato.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

internal class ClearSessionMessageOnLogin(
    private val messaggioSessioneScaduta: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        messaggioSessioneScaduta.value = null
    }
}
