/*
 * Same as ApriMenuAction: a no-argument callback that calls apriMenu with its captured scope and
 * drawer state.
 */
package eu.taldevo.store

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class OpenDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        apriMenu(scope, drawerState)
    }
}
