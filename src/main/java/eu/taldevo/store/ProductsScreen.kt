/*
 * Lists the store's products. ProductsScreen loads them once per connection into a state list,
 * shows any error above them, and passes the list to ProductsLazyListContent, with an account
 * action in the top bar. ProductCard renders one product: its name, description, price text, stock
 * notice and links. It also adds purchase buttons that call checkout and then show either the
 * order number with its amount or the error.
 */
package eu.taldevo.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.Product
import kotlinx.coroutines.launch

@Composable
internal fun ProductsScreen(connessione: Connessione, api: Api, onApriMenu: () -> Unit, onApriAccount: () -> Unit) {
    // Starts empty, so the list shows nothing until the request ends; a failed request leaves it
    // empty and sets errore.
    val prodotti = remember { mutableStateOf<List<Product>>(emptyList()) }
    var errore by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(connessione) {
        runCatching { prodotti.value = api.prodotti(connessione) }.onFailure { errore = it.message }
    }
    Schermata("Prodotti", onApriMenu, { with(ProductsAccountTextButton(onApriAccount)) { invoke() } }) {
        errore?.let { item { Errore(it) } }
        ProductsLazyListContent(prodotti, connessione, api)(this)
    }
}

@Composable
internal fun ProductCard(product: Product, conn: Connessione, api: Api) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var esito by remember { mutableStateOf<String?>(null) }
    // Il pagamento è il foglio di Stripe, che qui non c'è: l'ordine resta da pagare.
    fun compra(variante: Int?) = scope.launch {
        esito = runCatching { api.checkout(conn, product.id, variationId = variante) }
            .fold({ "Ordine n. ${it.wpOrderId}: ${it.amount} ${it.currency}" }, { it.message })
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
            Text(product.name, style = MaterialTheme.typography.titleMedium)
            Text(product.shortDescription)
            Text(
                when {
                    product.isFree -> "Gratis"
                    product.salePrice != null && product.regularPrice != null && product.salePrice != product.regularPrice ->
                        "Prezzo: ${product.salePrice} (invece di ${product.regularPrice})"
                    else -> "Prezzo: ${product.price}"
                },
            )
            if (!product.inStock) Errore("Esaurito")
            // The Play link appears only for apps that actually have one.
            if (product.isApp && product.playStoreUrl != null) TextButton({ apriLink(context, product.playStoreUrl) }) { Text("Apri su Google Play") }
            product.downloadUrl?.let { TextButton({ apriLink(context, it) }) { Text("Scarica") } }
            // Purchase buttons appear only for paid items in stock. There is one plain button when
            // the product has no variations, otherwise one button for each variation in stock,
            // labelled with its price.
            if (!product.isFree && product.inStock) {
                if (product.variations.isEmpty()) Button({ compra(null) }) { Text("Acquista") }
                for (v in product.variations.filter { it.inStock }) Button({ compra(v.id) }) { Text("Acquista a ${v.price}") }
            }
            esito?.let { Text(it) }
        }
    }
}
