package com.dorrotra.sellerassistant

/**
 * Helpers for the website catalog.
 *
 * A sync REPLACES only products that came from the site ([Product.siteId] is not
 * blank). Manually entered products (siteId = blank) are never touched.
 */
object WebCatalog {

    /** Build one site product. */
    fun product(
        id: String,
        name: String,
        price: String,
        details: String = "",
        variants: List<PriceOption> = emptyList(),
    ) = Product(
        id = "site:$id",
        name = name,
        price = price,
        details = details,
        source = "website",
        siteId = id,
        variants = variants,
    )

    /** Keep only manually-managed products — the ones a sync leaves alone. */
    fun manual(products: List<Product>) = products.filter { it.siteId.isBlank() }

    /**
     * The catalog that results from applying a sync to [current]:
     * the supplied products replace all site products, manual products stay.
     */
    fun replace(
        current: List<Product>,
        incoming: List<Product>?,
    ): List<Product> {
        // Null means no sync happened and the catalog is returned unchanged. An empty list is
        // different: it removes every site product.
        if (incoming == null) return current
        val kept = manual(current)
        // When siteIds repeat, the first occurrence wins.
        val fresh = incoming.distinctBy { it.siteId }
        // Manual products come first in their existing order, followed by the site products.
        return kept + fresh
    }
}
