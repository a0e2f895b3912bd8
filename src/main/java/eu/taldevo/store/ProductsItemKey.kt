/*
 * Turns a per-product key function into a key lookup by list index.
 */
package eu.taldevo.store

import eu.taldevo.store.data.Product

internal class ProductsItemKey(
  private val key: (Product) -> Any,
  private val items: List<Product>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
