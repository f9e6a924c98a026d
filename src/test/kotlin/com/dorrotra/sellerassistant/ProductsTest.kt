/*
 * Exercises the product list end to end: adding, editing, searching and deleting through the UI,
 * exporting and importing sheets through the document picker, pulling a shop's catalogue from a
 * web address, and the lock order between saves and cloud pulls. Products are seeded with save,
 * which replaces the whole list in Store's business record, and the products getter reads them
 * back after each UI step. Picker requests are answered with a content Uri registered on
 * Robolectric's resolver, so the app reads or writes bytes in memory.
 */
package com.dorrotra.sellerassistant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    /**
     * Read again on every access, so assertions see Store's latest saved list.
     */
    private val products get() = Store.business.value.products
    /**
     * Overwrites the whole product list with exactly these items, in this order.
     */
    private fun save(vararg p: Product) = Store.saveBusiness(Store.business.value.copy(products = p.toList()))
    /**
     * click scrolls first for controls that may sit off screen; tap skips the scroll for controls
     * like Save that can be reached as they are.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Compares only name, price and keywords, so generated ids and source tags play no part in
     * equality.
     */
    private fun rows(p: List<Product>) = p.map { Triple(it.name, it.price, it.keywords) }

    /** Home -> Products tile, then waits for the web sync the app starts so it does not race the test. */
    private fun openProducts(): ActivityScenario<MainActivity> {
        val scenario = launchMain()
        compose.waitForText("Products")
        click("Products")
        compose.waitForText("Products and prices")
        compose.waitUntil(15_000) { CloudSync.webStatus.value.let { !it.busy && it.lastOk > 0 } }
        return scenario
    }

    /** Taps [button] and answers the document picker it opens with [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, uri: Uri) {
        click(button)
        compose.waitForIdle()
        // Takes the picker intent the click just started and returns the Uri as its result, which
        // delivers it to the screen's result callback.
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Lets the screen finish reading or writing the document before the caller checks its
        // message.
        compose.waitForIdle()
    }

    /** A picked document: its Uri reads [bytes] (Robolectric's ParcelFileDescriptor cannot close on Java 17). */
    private fun doc(bytes: ByteArray) = Uri.parse("content://docs/${bytes.contentHashCode()}").also { shadowOf(resolver).registerInputStream(it, bytes.inputStream()) }
    /**
     * Builds a real xlsx in memory with the app's own writer, so imports run on genuine workbook
     * bytes.
     */
    private fun sheet(vararg p: Product) = ByteArrayOutputStream().also { ProductSheet.writeXlsx(p.toList(), it) }.toByteArray()
    private val resolver get() = ApplicationProvider.getApplicationContext<App>().contentResolver

    @Test fun addEditSearchDeleteFromHome() {
        save(Product("s1", "Spotify", "Rs 300"))
        openProducts()
        click("+ Add product info")
        compose.onNodeWithText("Product name").performTextInput("Netflix 1 Month")
        compose.onNodeWithText("Price").performTextInput("Rs 1,100")
        // The other names include an empty entry and a trailing space; the keyword list checked
        // below is trimmed and has the empty entry dropped.
        compose.onNodeWithText("Other names, for search (optional)").performTextInput("nf, , netflx ")
        tap("Save")
        compose.waitForText("Netflix 1 Month")
        val added = products.last()
        assertEquals(listOf("Spotify", "Netflix 1 Month"), products.map { it.name })
        // A product added on this screen is tagged with source "app".
        assertEquals(Triple("Rs 1,100", listOf("nf", "netflx"), "app"), Triple(added.price, added.keywords, added.source))

        // The second Edit button belongs to the newly added product, which is last in the list.
        compose.onAllNodesWithText("Edit")[1].performScrollTo().performClick()
        compose.onNodeWithText("Price").performTextClearance()
        compose.onNodeWithText("Price").performTextInput("Rs 1,200")
        tap("Save")
        compose.waitForText("Rs 1,200")
        assertEquals(2, products.size)
        // Editing keeps the id and every other field; only the price changes.
        assertEquals(added.copy(price = "Rs 1,200"), products.last())

        // The upper-case query matches only one of the new product's other names, so search is
        // case-insensitive, covers keywords and hides the seeded product.
        compose.onNodeWithText("Search products").performScrollTo().performTextInput("NETFLX")
        compose.waitForText("1 found")
        compose.onAllNodesWithText("Spotify").assertCountEquals(0)

        // With one result left there is a single Edit button.
        click("Edit")
        tap("Delete product")
        compose.waitForText("0 found")
        // Deleting leaves only the seeded product.
        assertEquals(listOf("s1"), products.map { it.id })
    }

    @Test fun excelExportThenImportUpdatesSameNamesAndAddsNew() {
        // The ampersand and angle brackets check that names containing markup characters survive
        // the xlsx round trip.
        save(Product("n1", "Netflix", "Rs 1,100", keywords = listOf("nf", "netflx")), Product("c1", "Canva & <Pro>", "Rs 500"))
        val scenario = openProducts()
        val out = ByteArrayOutputStream()
        // The export writes into this in-memory stream, which is then parsed back with the app's
        // own reader.
        val target = Uri.parse("content://docs/FDS-Products.xlsx").also { shadowOf(resolver).registerOutputStream(it, out) }
        pick(scenario, "Download Excel", target)
        compose.waitForText("Excel file saved.")
        val back = ProductSheet.toProducts(ProductSheet.readRows(out.toByteArray().inputStream()))
        assertEquals(rows(products), rows(back))

        // The sheet edited on a computer: a new price without other names, and a new product.
        pick(scenario, "Import Excel", doc(sheet(Product("x", " netflix ", "Rs 1,200"), Product("y", "Spotify", "Rs 300"))))
        compose.waitForText("2 products imported")
        // Rows match existing products by trimmed, case-insensitive name. The padded first row
        // updates n1 in place: it keeps n1's id and keywords, and takes the trimmed spelling and
        // the new price. The second row has no match and is appended after c1.
        assertEquals(listOf("n1", "c1"), products.take(2).map { it.id })
        assertEquals(
            listOf(Triple("netflix", "Rs 1,200", listOf("nf", "netflx")), Triple("Canva & <Pro>", "Rs 500", emptyList()),
                Triple("Spotify", "Rs 300", emptyList())),
            rows(products),
        )
    }

    @Test fun csvWithQuotedCommasImports() {
        // A byte-order mark before the header, CRLF line ends, commas inside quotes, doubled
        // quotes, and a last line without a newline.
        val csv = "\uFEFFName,Price,Other names\r\n\"Netflix, 1 Month\",\"Rs 1,100\",\"nf, netflx\"\r\n" +
            "\"Big \"\"Pro\"\" plan\",300,\r\n,999,nameless\r\nSpotify,Rs 250"
        val got = ProductSheet.toProducts(ProductSheet.readRows(csv.byteInputStream()))
        // The row with an empty name is dropped even though it has a price and other names. An
        // empty other-names cell gives an empty keyword list, and a bare number price is kept as
        // text.
        assertEquals(
            listOf(Triple("Netflix, 1 Month", "Rs 1,100", listOf("nf", "netflx")), Triple("Big \"Pro\" plan", "300", emptyList()),
                Triple("Spotify", "Rs 250", emptyList())),
            rows(got),
        )
    }

    @Test fun aFileThatIsNotASheetShowsTheBadFileMessageAndChangesNothing() {
        save(Product("n1", "Netflix", "Rs 1,100"))
        val scenario = openProducts()
        val before = products
        // Content that cannot be read as a sheet: the error message shows and the list must stay
        // exactly as before.
        pick(scenario, "Import Excel", doc("PK\u0003\u0004 this is no zip".toByteArray()))
        compose.waitForText("Could not read this file")
        assertEquals(before, products)
    }

    @Test fun importFromAWooCommerceAddress() {
        // Builds one product in a shop API's shape: the price in minor units with a prefix and
        // suffix, and an HTML short description.
        fun woo(id: Int, name: String, price: String, suffix: String) =
            """{"id":$id,"name":"$name","short_description":"<p>Fast&nbsp;delivery</p>","prices":{"price":"$price",""" +
                """"currency_minor_unit":2,"currency_prefix":"Rs ","currency_suffix":"$suffix"}}"""
        // With two minor digits, 2180000 becomes Rs 21,800 and 125050 becomes Rs 1,250.5 followed
        // by the " /yr" suffix; the bold tags are stripped from the name.
        Stub.write("woo_products.json", json(woo(1, "Netflix <b>Premium</b>", "2180000", ""), woo(2, "Canva Pro", "125050", " /yr")))
        openProducts()
        compose.onNodeWithText("Website address").performScrollTo().performTextInput(Stub.base)
        click("Import products from this address")
        compose.waitForText("2 products imported", 15_000)
        // A successful import also saves the address as the website URL.
        assertEquals(Stub.base, Store.settings.value.websiteUrl)
        assertEquals(
            listOf(Triple("Netflix Premium", "Rs 21,800", emptyList<String>()), Triple("Canva Pro", "Rs 1,250.5 /yr", emptyList())),
            rows(products),
        )
        // The paragraph tags are removed and the non-breaking space entity becomes a plain space.
        assertEquals("Fast delivery", products[0].details)
        // Each formatted value must also be reachable on screen, not only in Store.
        for (text in listOf("Netflix Premium", "Rs 21,800", "Rs 1,250.5 /yr")) compose.onNodeWithText(text).performScrollTo()

        compose.onNodeWithText("Website address").performScrollTo().performTextClearance()
        compose.onNodeWithText("Website address").performTextInput(Stub.base + "/nothing")
        click("Import products from this address")
        // An address with no shop behind it shows the not-found message and leaves the two
        // imported products untouched.
        compose.waitForText("No WooCommerce shop found at this address.", 15_000)
        assertEquals(2, products.size)
    }

    @Test fun websiteProductsHaveNoEditAndAnImportNeverReplacesThem() {
        // The stub's web catalogue holds the same product, so the pull that the page starts finds
        // what the test seeded.
        Stub.write("web_products.json", json("""{"id":"77","name":"Tea","price":"Rs 500"}"""))
        val site = WebCatalog.product("77", "Tea", "Rs 500")
        save(Product("m1", "Coffee", "Rs 200"))
        Store.saveWebsiteProducts(listOf(site))
        val scenario = openProducts()
        compose.waitForText("From website · price comes from your website")
        // Only the manual product gets an Edit button, and tapping the website product opens no
        // product info editor.
        compose.onAllNodesWithText("Edit").assertCountEquals(1)
        compose.onNodeWithText("Tea").performScrollTo().performClick()
        compose.onAllNodesWithText("Product info").assertCountEquals(0)

        pick(scenario, "Import Excel", doc(sheet(Product("x", "tea", "Rs 1"), Product("y", "Coffee", "Rs 250"))))
        compose.waitForText("2 products imported")
        // The sheet's "tea" matches the website product by name yet does not replace it. The
        // website entry stays as it was, the row is added as a separate manual product, and the
        // manual Coffee takes the new price.
        assertEquals(listOf(site), products.filter { it.siteId.isNotBlank() })
        // All ids stay distinct after the import.
        assertEquals(products.size, products.map { it.id }.toSet().size)
        assertEquals(listOf("Coffee" to "Rs 250", "tea" to "Rs 1"), products.filter { it.siteId.isBlank() }.map { it.name to it.price })
    }

    /** The page pulls from the cloud on every visit, and a pull holds CloudSync's lock through its network call
     *  and then waits for the Store's; a product save must not wait for that pull (it did: a deadlock). */
    @Test fun savingProductsNeverWaitsForAWebPull() {
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Another thread holds CloudSync's monitor in place of a pull. The save runs on a third
        // thread, so a blocked save shows up as a timeout instead of hanging the test.
        thread(isDaemon = true) { synchronized(CloudSync) { held.countDown(); release.await() } }
        held.await()
        val saved = CountDownLatch(1)
        thread(isDaemon = true) { save(Product("n1", "Netflix", "Rs 1,100")); saved.countDown() }
        val done = saved.await(5, TimeUnit.SECONDS)
        // Released either way, so the holding thread can finish.
        release.countDown()
        assertTrue("the save waited for the pull", done)
    }
}
