/*
 * Zero-argument callback that hands its stored coroutine scope and drawer state to apriMenu.
 */
package eu.taldevo.store

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

internal class CreatorOpenMenu(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        apriMenu(scope, drawerState)
    }
}
