/*
 * Compose screen for the business's product list, where products are added or edited by hand,
 * round-tripped through an Excel sheet, imported once from a WooCommerce shop address, or pulled
 * in by the cloud website sync. Every change goes through saveProducts, which replaces the whole
 * product list in Store.business. Both import paths go through merge first, so hand-added products
 * are matched by name and synced website products are kept as they are. Two local states drive the
 * UI: editing opens ProductDialog while it is non-null, and importMsg shows the outcome of the
 * last export or import.
 */
package com.dorrotra.sellerassistant.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.CloudSync
import com.dorrotra.sellerassistant.Product
import com.dorrotra.sellerassistant.ProductSheet
import com.dorrotra.sellerassistant.Store
import com.dorrotra.sellerassistant.WebsiteImport
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Merge imported products into the hand-added list by product name:
 *  a matching name keeps its id (and its other names if the import has none),
 *  new names are added, and products from the website are kept as they are. */
private fun merge(old: List<Product>, incoming: List<Product>): List<Product> {
    // Names are compared after trimming and lowercasing, so " Netflix " and "netflix" both give
    // the key "netflix".
    fun key(p: Product) = p.name.trim().lowercase()
    // Only products with a blank siteId take part in matching, so website products are never
    // replaced by an import.
    val manual = old.filter { it.siteId.isBlank() }
    // LinkedHashMap keeps insertion order, so existing products keep their place and new names go
    // at the end. If two hand-added products share a key, only the later one stays in the map.
    val byKey = LinkedHashMap<String, Product>()
    for (m in manual) byKey[key(m)] = m
    for (inc in incoming) {
        val k = key(inc)
        val existing = byKey[k]
        // On a match the incoming product wins except for the id, and its keywords if the import
        // has none. Example: existing "Netflix" (id A, keywords [nf]) plus incoming "netflix"
        // priced 1200 with no keywords gives id A, name "netflix", price 1200, keywords [nf].
        byKey[k] = if (existing != null) {
            inc.copy(id = existing.id, keywords = inc.keywords.ifEmpty { existing.keywords })
        } else {
            inc
        }
    }
    // Website products are appended after the merged list, so they always come last.
    return byKey.values.toList() + old.filter { it.siteId.isNotBlank() }
}

/**
 * Reads Store.business.value when it is called rather than the composed snapshot, so other
 * business fields changed since the last recomposition are kept.
 */
private fun saveProducts(list: List<Product>) {
    Store.saveBusiness(Store.business.value.copy(products = list))
}

@Composable
fun ProductsPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings by Store.settings.collectAsState()
    val business by Store.business.collectAsState()
    // A non-null value opens ProductDialog for that product. Setting it back to null closes the
    // dialog.
    var editing by remember { mutableStateOf<Product?>(null) }
    var importMsg by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // (message, success)
    // Seeded from settings only on first composition. Later settings changes do not overwrite what
    // the user has typed.
    var siteUrl by remember { mutableStateOf(settings.websiteUrl) }
    var siteBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val cloud by CloudSync.webStatus.collectAsState()

    // Counts products with a non-blank siteId, which are the ones that came from the website.
    val cloudSyncedCount = business.products.count { it.siteId.isNotBlank() }

    // Syncs website products in the background whenever the cloud connection changes.
    LaunchedEffect(settings.cloudOn, settings.cloudUrl) {
        // The effect restarts whenever cloudOn or cloudUrl changes. When cloud is off it does
        // nothing, and the pull runs off the main thread.
        if (settings.cloudOn) withContext(Dispatchers.IO) {
            pullWebForProductsPage()
        }
    }

    // These texts are resolved during composition so the launcher callbacks and coroutines below
    // can use them as plain strings.
    val savedMsg = tr("Excel file saved.", "Excel file save ho gayi.")
    val saveFailMsg = tr("Could not save the file.", "File save nahi ho saki.")
    val badFileMsg = tr(
        "Could not read this file. Use the Excel file from \"Download Excel\".",
        "Yeh file parhi nahi ja saki. \"Excel download\" wali file use karein."
    )
    val importedTail = tr("products imported", "products aa gaye")
    val noneTail = tr("No products found.", "Koi product nahi mila.")
    // Messages for website fetch errors, by error code
    val fetchErrors = mapOf(
        "not_woo" to tr("No WooCommerce shop found at this address.", "Is address pe WooCommerce dukaan nahi mili."),
        "network" to tr("Could not reach the website.", "Website tak pohanch nahi saki."),
        "blocked" to tr(
            "Your website's security blocked the product list. The FDS Seller Connect plugin will fix this. For now, use Excel or add products by hand.",
            "Aapki website ki security ne product list rok di. FDS Seller Connect plugin is ka hal ho ga. Abhi Excel ya haath se products daalein."
        )
    )

    // Create a real Excel (.xlsx) file the user can edit on a computer.
    val xlsxMime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    // A null uri means the user cancelled the file picker, and then no message is shown. Any
    // failure, including a null output stream hitting !!, is caught and shown as the save-failed
    // message.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(xlsxMime)
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        importMsg = runCatching {
            val os = context.contentResolver.openOutputStream(uri)!!
            // Writes the products as they are in Store when the file is chosen, not the snapshot
            // from when the button was tapped.
            os.use { ProductSheet.writeXlsx(Store.business.value.products, it) }
            savedMsg to true
        }.getOrElse { saveFailMsg to false }
    }

    // Read an Excel file/CSV back in
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception becomes the bad-file message, including require failing on a sheet with no
        // products. The count shown is every parsed row, whether it was updated or added.
        importMsg = runCatching {
            val rows = context.contentResolver.openInputStream(uri)!!.use { ProductSheet.readRows(it) }
            val products = ProductSheet.toProducts(rows)
            require(products.isNotEmpty())
            saveProducts(merge(Store.business.value.products, products))
            "${products.size} $importedTail" to true
        }.getOrElse { badFileMsg to false }
    }

    SubPage(tr("Products and prices", "Products aur qeematein"), onBack) {
        Hint(
            tr(
                "Save your products and prices once. When you add a sale, the price and cost fill in by themselves.",
                "Apne products aur qeematein ek dafa save kar lein. Sale daalte waqt qeemat aur cost khud aa jaye gi."
            )
        )

        GoldButton(tr("+ Add product info", "+ Product info add karein")) {
            // Gets a fresh random id that is not in the list yet, so the dialog hides Delete and
            // onSave appends it.
            editing = Product(UUID.randomUUID().toString(), "", "")
        }

        FdsCard {
            CardTitle(tr("Excel sheet", "Excel sheet"))
            Hint(
                tr(
                    "Download your list as Excel, edit it on a computer (Name, Price), and import it back. Same names are updated, new ones are added.",
                    "Apni list Excel mein download karein, computer pe badlein (Name, Price) aur wapas import karein. Same naam update hon ge, naye add ho jayein ge."
                )
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                GhostButton(tr("Download Excel", "Excel download"), Modifier.weight(1f), gold) {
                    // Suggested file name. The user can change it in the system picker.
                    exportLauncher.launch("FDS-Products.xlsx")
                }
                GhostButton(tr("Import Excel", "Excel import"), Modifier.weight(1f), gold) {
                    // The MIME list is broad, including octet-stream, so spreadsheets with odd
                    // reported types can still be picked. ProductSheet decides whether the file is
                    // readable.
                    importLauncher.launch(
                        arrayOf(
                            xlsxMime, "text/csv", "text/comma-separated-values",
                            "application/vnd.ms-excel", "application/octet-stream"
                        )
                    )
                }
            }
        }

        FdsCard {
            CardTitle(tr("From your website", "Apni website se"))
            Hint(
                tr("$cloudSyncedCount products synced from your website. They also show in the sale product search.", "$cloudSyncedCount products aap ki website se aaye hain. Yeh sale ki product search mein bhi milte hain.")
            )
            // While a sync is running the button is shown disabled, so a second sync cannot be
            // started from here.
            if (cloud.busy) {
                GoldButton(tr("Syncing…", "Sync ho raha hai…"), enabled = false) {}
            } else {
                // Enabled only when cloud is turned on in settings.
                GoldButton(tr("Sync website products and orders", "Website products aur orders laayein"), enabled = settings.cloudOn) {
                    scope.launch { pullWebInBackground() }
                }
            }
            if (cloud.error.isNotBlank()) {
                Text(
                    tr("Website sync failed. Check Business → Website for connection details.", "Website sync nahi hui. Rabte ki tafseel Business → Website mein dekhein."),
                    color = warnRed
                )
            }
            // Import once from the shop's address through its WooCommerce Store API. The address
            // is remembered in the settings.
            FdsField(siteUrl, { siteUrl = it }, tr("Website address", "Website ka address"), singleLine = true, placeholder = "myshop.com")
            GhostButton(if (siteBusy) tr("Importing…", "Import ho raha hai…") else tr("Import products from this address", "Is address se products laayein")) {
                // Ignores taps while a fetch is running and when the address is blank.
                if (siteBusy || siteUrl.isBlank()) return@GhostButton
                siteBusy = true
                // The trimmed address is saved before the request starts, so it is kept even when
                // the fetch fails.
                Store.updateSettings { it.copy(websiteUrl = siteUrl.trim()) }
                scope.launch {
                    // The network call runs on IO, and the state updates below happen back in the
                    // composition's scope.
                    val r = withContext(Dispatchers.IO) { WebsiteImport.fetch(siteUrl) }
                    siteBusy = false
                    // Reason codes not in fetchErrors fall back to the network message. An Ok
                    // result with no products is reported as a failure and leaves the list
                    // unchanged.
                    importMsg = when (r) {
                        is WebsiteImport.Result.Fail -> (fetchErrors[r.reason] ?: fetchErrors.getValue("network")) to false
                        is WebsiteImport.Result.Ok -> if (r.products.isEmpty()) noneTail to false else {
                            saveProducts(merge(Store.business.value.products, r.products))
                            "${r.products.size} $importedTail" to true
                        }
                    }
                }
            }
            Hint(
                tr("To connect a WordPress / WooCommerce website: Home → \"Connect your website\" (key + FDS Seller Connect plugin).", "WordPress / WooCommerce website jorne ke liye: Home → \"Apni website jorein\" (key + FDS Seller Connect plugin).")
            )
        }

        // The last message stays on screen until another export or import replaces it.
        importMsg?.let { (msg, ok) ->
            Text(msg, color = if (ok) okGreen else warnRed, fontWeight = FontWeight.Bold)
        }

        CardTitle(tr("Your products (${business.products.size})", "Aapke products (${business.products.size})"), Icons.Filled.ShoppingCart)
        if (business.products.isEmpty()) {
            Hint(tr("No products yet. Tap \"Add product info\" above.", "Abhi koi product nahi. Upar \"Product info add karein\" dabayein."))
        }

        // Product search — find a product by name (also matches other names you typed)
        var productSearch by rememberSaveable { mutableStateOf("") }
        if (business.products.isNotEmpty()) {
            FdsField(
                productSearch, { productSearch = it },
                tr("Search products", "Product dhoondein"),
                placeholder = "Netflix"
            )
        }
        // Search is a case-insensitive substring match on the name, any keyword or any variant
        // label. Example: "net" matches "Netflix 1 Month" and also a product whose keywords
        // include "netflx".
        val q = productSearch.trim().lowercase()
        val shown = if (q.isEmpty()) business.products
        else business.products.filter { p ->
            p.name.lowercase().contains(q) ||
                p.keywords.any { it.lowercase().contains(q) } ||
                p.variants.any { it.label.lowercase().contains(q) }
        }
        // The match count appears only while a query is typed.
        if (q.isNotEmpty()) Hint(tr("${shown.size} found", "${shown.size} mile"))

        shown.forEach { p ->
            val fromWeb = p.siteId.isNotBlank()
            // Website products get no click handler and no Edit button, because only hand-added
            // products can be edited here.
            FdsCard(onClick = if (!fromWeb) ({ editing = p }) else null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(p.price, color = gold, fontWeight = FontWeight.ExtraBold)
                }
                p.variants.forEach { v ->
                    Text("${v.label} – ${v.price}", color = gold, fontSize = 13.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (!fromWeb) tr("Added by you", "Aap ka product")
                        else tr("From website · price comes from your website", "Website se · qeemat website se aati hai"),
                        color = muted,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f)
                    )
                    if (!fromWeb) GhostButton(tr("Edit", "Edit"), color = gold) { editing = p }
                }
            }
        }
    }

    // existing is checked against the composed list, so Delete shows only for saved products.
    // Delete and Save both read Store.business.value fresh. Save replaces the product with the
    // same id in place, or appends it when the id is new.
    editing?.let { p ->
        ProductDialog(
            p,
            existing = business.products.any { it.id == p.id },
            onDismiss = { editing = null },
            onDelete = {
                saveProducts(Store.business.value.products.filter { it.id != p.id })
                editing = null
            },
            onSave = { np ->
                val cur = Store.business.value.products
                val list = if (cur.any { it.id == np.id }) cur.map { if (it.id == np.id) np else it } else cur + np
                saveProducts(list)
                editing = null
            }
        )
    }
}

@Composable
private fun ProductDialog(
    product: Product,
    existing: Boolean,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onSave: (Product) -> Unit
) {
    // Field states start from the product when the dialog first composes. Each open starts clean
    // because editing goes back to null on every close.
    var name by remember { mutableStateOf(product.name) }
    var price by remember { mutableStateOf(product.price) }
    // Keywords are edited as one comma-separated line. On save they are split, trimmed and emptied
    // out, so " nf, ,netflx" becomes [nf, netflx].
    var keywords by remember { mutableStateOf(product.keywords.joinToString(", ")) }

    // Only the name is required. Price is free text and may be left blank.
    val canSave = name.isNotBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(
                        product.copy(
                            name = name.trim(),
                            price = price.trim(),
                            keywords = keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        )
                    )
                },
                enabled = canSave
            ) {
                Text(tr("Save", "Save karein"), color = if (canSave) gold else muted, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("Cancel", "Cancel"), color = muted)
            }
        },
        title = {
            Text(tr("Product info", "Product info"), fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                FdsField(name, { name = it }, tr("Product name", "Product ka naam"), placeholder = "Netflix 1 Month")
                FdsField(price, { price = it }, tr("Price", "Qeemat"), placeholder = "Rs 1,100")
                FdsField(
                    keywords, { keywords = it },
                    tr("Other names, for search (optional)", "Doosre naam, search ke liye (zaroori nahi)"),
                    placeholder = "nf, netflx"
                )
                // New products have nothing stored to delete, so the button is shown only for
                // existing ones.
                if (existing) {
                    GhostButton(tr("Delete product", "Product mitayein"), color = warnRed) { onDelete() }
                }
            }
        },
        containerColor = panel
    )
}
