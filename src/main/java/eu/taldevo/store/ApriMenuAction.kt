/*
 * Wraps apriMenu as a no-argument callback that captures the coroutine scope and drawer state it
 * needs.
 */
package eu.taldevo.store

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class ApriMenuAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        apriMenu(scope, drawerState)
    }
}
