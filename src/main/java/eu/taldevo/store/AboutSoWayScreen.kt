/*
 * Shows the information page in the shared Schermata layout: a one-line description of the store
 * and a text button that hands control back through onVoceCreator.
 */
package eu.taldevo.store

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun AboutSoWayScreen(onMenu: () -> Unit, onVoceCreator: () -> Unit) {
    Schermata("Informazioni", onMenu) {
        item {
            Text(
                "Digital Product Store: il negozio di app, download e licenze del sito, " +
                    "con l'area creator per vendere con ServicePay.",
            )
        }
        item { TextButton(onVoceCreator) { Text("Area creator") } }
    }
}
