/*
 * Callback that nulls the shared expired-session message, so composables reading that state
 * recompose without it.
 */
package eu.taldevo.store

import androidx.compose.runtime.MutableState

internal class ClearSessionMessageAction(
    private val messaggioSessioneScaduta: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        messaggioSessioneScaduta.value = null
    }
}
