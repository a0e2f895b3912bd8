/*
 * Fills a lazy list with one ProductCard per product, using the list held in prodotti when the
 * content is built, and gives every card the same connection and api.
 */
package eu.taldevo.store

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.Product

internal class ProductsLazyListContent(
  private val prodotti: MutableState<List<Product>>,
  private val conn: Connessione,
  private val api: Api
) : (LazyListScope) -> Unit {
  override fun invoke(listScope: LazyListScope) {
    listScope.items(prodotti.value) { product ->
      ProductCard(product, conn, api)
    }
  }
}
