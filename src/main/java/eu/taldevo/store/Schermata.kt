/*
 * Holds the UI helpers shared by all screens. Schermata gives each page a top bar with the menu
 * button, the title and optional actions, above a padded LazyColumn filled by the caller's list
 * builder. carica runs a suspend block in runCatching inside produceState: the state is null while
 * pending, a thrown exception becomes a failed Result, and changing any key restarts the block.
 * apriLink, Errore and Campo cover opening URLs, error text and text fields bound to a
 * caller-owned MutableState.
 */
package eu.taldevo.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Schermata con la barra in alto (pulsante del menu, titolo, azioni) e un elenco scorrevole. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Schermata(
    titolo: String,
    onApriMenu: () -> Unit,
    azioni: @Composable RowScope.() -> Unit = {},
    contenuto: LazyListScope.() -> Unit,
) {
    // The scaffold padding is applied to the list first, so the content starts below the top bar.
    Scaffold(topBar = {
        TopAppBar(title = { Text(titolo) }, navigationIcon = { ProductsMenuIconButton(onApriMenu)() }, actions = azioni)
    }) { pad ->
        LazyColumn(
            Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = contenuto,
        )
    }
}

/** Carica un valore con la schermata, di nuovo quando cambia una chiave: null finché carica. */
@Composable
internal fun <T> carica(vararg chiavi: Any?, blocco: suspend () -> T): Result<T>? =
    produceState<Result<T>?>(null, *chiavi) { value = runCatching { blocco() } }.value

/** Apre un link (Play Store, download) nell'app che lo gestisce. */
internal fun apriLink(context: Context, url: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * A null message, as from an exception without one, shows the generic "Errore." text.
 */
@Composable
internal fun Errore(testo: String?) = Text(testo ?: "Errore.", color = MaterialTheme.colorScheme.error)

/**
 * The field keeps no state of its own: it reads and writes the caller's MutableState, so the owner
 * sees every keystroke; nascosto masks the text as a password.
 */
@Composable
internal fun Campo(etichetta: String, valore: MutableState<String>, nascosto: Boolean = false) = OutlinedTextField(
    valore.value, { valore.value = it }, Modifier.fillMaxWidth(), label = { Text(etichetta) },
    visualTransformation = if (nascosto) PasswordVisualTransformation() else VisualTransformation.None,
)
