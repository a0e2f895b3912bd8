package eu.taldevo.store.data

/**
 * Variante di un prodotto, con prezzo e disponibilità propri.
 */
data class ProductVariation(
    val id: Int,
    val price: String,
    val inStock: Boolean,
)
