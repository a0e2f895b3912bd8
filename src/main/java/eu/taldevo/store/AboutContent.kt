/*
 * Renders the about screen as a navigation destination body. It passes the screen two callbacks:
 * one that runs apriMenu with the held scope and drawer state, and one that pushes the "creator"
 * route through the held controller.
 */
package eu.taldevo.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class AboutContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        AboutSoWayScreen(
            onMenu = ApriMenuAction(scope, drawerState),
            onVoceCreator = NavigateToCreatorAction(nav),
        )
    }
}
