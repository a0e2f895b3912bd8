package eu.taldevo.store.data

/**
 * Prodotto nello shop.
 *
 * @property type 'app' se il prodotto è un'app, altrimenti un altro tipo.
 * @property playStoreUrl URL del prodotto su Google Play, se presente.
 * @property downloadUrl URL di download diretto, se presente.
 * @property licenseType tipo di licenza del prodotto, se presente.
 */
data class Product(
    val id: Int,
    val name: String,
    val slug: String,
    val type: String?,
    val shortDescription: String,
    val imageUrl: String?,
    val playStoreUrl: String?,
    val downloadUrl: String?,
    val licenseType: String?,
    val price: String? = null,
    val regularPrice: String? = null,
    val salePrice: String? = null,
    val inStock: Boolean = true,
    val variations: List<ProductVariation> = emptyList(),
) {
    /**
     * The match is exact and case-sensitive, so a type of "App" or null gives false.
     */
    val isApp: Boolean get() = type == "app"
    /** Prezzo gratuito = nessun prezzo, oppure prezzo che matcha 0 (incluso "0.00"). */
    val isFree: Boolean get() = price.isNullOrBlank() || price == "0.00" || price == "0"
}
