/*
 * Draws a menu icon button whose tap calls apriMenu; the Menu text is the icon's content
 * description for accessibility.
 */
package eu.taldevo.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProductsMenuIconButton(
  private val apriMenu: () -> Unit
) {
  @Composable
  operator fun invoke() {
    IconButton(
      onClick = apriMenu
    ) {
      Icon(Icons.Filled.Menu, "Menu")
    }
  }
}
