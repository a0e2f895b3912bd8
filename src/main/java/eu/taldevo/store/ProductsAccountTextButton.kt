/*
 * Draws an Account text button inside a row, calling the supplied callback when tapped.
 */
package eu.taldevo.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ProductsAccountTextButton(
  private val onOpenAccount: () -> Unit
) {
  @Composable
  operator fun RowScope.invoke() {
    TextButton(
      onClick = onOpenAccount
    ) {
      Text("Account")
    }
  }
}
