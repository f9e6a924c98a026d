/*
 * Exercises CloudSync against the local Stub server, both through the UI and by direct calls. It
 * covers pushing and restoring sales, website keys and order pulls, the inbox queue, Excel export
 * and monthly backups, file uploads, account recovery by emailed code, token re-registration and
 * PC codes. Each test first shapes the stub by writing files with Stub.write, then acts. Results
 * arrive asynchronously, so tests wait on Store or CloudSync state, or on text, instead of
 * asserting at once.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorrotra.sellerassistant.ui.monthLabel
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    /**
     * Fixes phone, name, cost 0 and Cash, so only id, product, amount and time vary between
     * fixtures.
     */
    private fun sale(id: String, product: String, amount: Long, time: Long = System.currentTimeMillis()) =
        Sale(id, time, "03001234567", "Ali", product, amount, 0, "Cash")

    @Test fun savedSaleIsPushedAndComesBackByRestoreAfterAWipe() {
        launchMain()
        compose.waitForText("Today's sales")
        compose.openTab("Business")
        compose.onNodeWithText("Product").performTextInput("Spotify")
        compose.onNodeWithText("Amount (Rs)").performTextInput("650")
        compose.onNodeWithText("Save sale").performScrollTo().performClick()
        // Waits until a push has succeeded (lastOk > 0). Without this the wipe and restore could
        // run before the server holds the sale.
        waitFor { CloudSync.status.value.lastOk.takeIf { it > 0 } }
        // sync = false clears only the local copy, leaving the server's data for the restore.
        Store.saveSales(emptyList(), sync = false)
        compose.onNodeWithText("Dashboard").performClick()
        compose.onNodeWithText("Restore").performScrollTo().performClick()
        compose.waitForText("Restore from server?")
        // Once the dialog is open two nodes read "Restore"; onLast picks the dialog's confirm
        // button.
        compose.onAllNodesWithText("Restore").onLast().performClick()
        compose.waitForText("Data restored from the server.")
        assertEquals(listOf("Spotify" to 650L), Store.sales.value.map { it.product to it.amount })
    }

    @Test fun websitePageMakesKeyRefreshesAndCountsStatuses() {
        // One manual and one site product, so the refresh can be checked to keep "Manual" and
        // replace "Old site".
        Store.saveBusiness(BusinessInfo(products = listOf(Product("m1", "Manual", "Rs 10"), WebCatalog.product("old", "Old site", "1"))), sync = false)
        // w1 has status wc-completed and w2 pending, so only w1's 1500 counts as paid at first.
        Stub.write("web_orders.json", json(
            """{"id":"w1","t":${System.currentTimeMillis()},"n":"Sara","p":"Canva","a":1500,"st":"wc-completed"}""",
            """{"id":"w2","t":${System.currentTimeMillis()},"n":"Omar","p":"Canva","a":700,"st":"pending"}"""))
        Stub.write("web_products.json", json("""{"id":"9","name":"Canva Pro","price":"Rs 1,500","variants":[{"label":"1 Month","price":"Rs 1,500"}]}"""))
        launchMain()
        compose.waitForText("Today's sales")
        compose.onNodeWithText("Website orders").performScrollTo().performClick()
        // The pull at start disables the connect button while it runs.
        compose.waitUntil(15_000) { Store.webLastPulled.value > 0 && !CloudSync.webStatus.value.busy }
        compose.onNodeWithText("Connect website (make key)").performClick()
        compose.onNodeWithText("Make key").performClick()
        compose.waitUntil(10_000) {
            // Looks for any text node of exactly 43 URL-safe characters, which is how the test
            // spots the displayed site key.
            compose.onAllNodes(SemanticsMatcher("site key") { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Za-z0-9_-]{43}").matches(it.text) } == true
            }).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Refresh products and orders").performScrollTo().performClick()
        compose.waitForText("2 website orders")
        // After the refresh, the manual product stays first and the site's Canva Pro replaces Old
        // site.
        assertEquals(listOf("Manual", "Canva Pro"), Store.business.value.products.map { it.name })
        assertEquals(1500L, Ledger.paidWeb(Store.webOrders.value).sumOf { it.amount })
        compose.onNodeWithText("✕ Pending payment").performScrollTo().performClick()
        // Marking w2 as paid raises the paid total from 1500 to 1500 + 700 = 2200.
        assertEquals(2200L, Ledger.paidWeb(Store.webOrders.value).sumOf { it.amount })
        // A server without the website arrays leaves the saved orders alone.
        Stub.write("old_server", "")
        compose.onNodeWithText("Refresh products and orders").performScrollTo().performClick()
        compose.waitForText("The server needs Seller Cloud 1.1.0")
        assertEquals(2, Store.webOrders.value.size)
    }

    @Test fun inboxRowsAreTakenOnceAndABudgetDeleteRemovesItsEntry() {
        // b0 is the entry the inbox's budget_del row points at through ref.
        Store.saveBudget(listOf(BudgetEntry("b0", 1L, Budget.OUT, "Rent", "", 500)), sync = false)
        // The same sale row appears twice, so the test can check duplicates are applied once.
        Stub.write("inbox.json", json(
            """{"kind":"sales","item":{"id":"pc1","t":5,"p":"Canva","a":300}}""",
            """{"kind":"sales","item":{"id":"pc1","t":5,"p":"Canva","a":300}}""",
            """{"kind":"budget","item":{"id":"b1","t":6,"k":"in","cat":"Salary","a":900}}""",
            """{"kind":"budget_del","item":{"id":"d1","ref":"b0"}}"""))
        // Both pulls must return null. Running twice checks that rows already taken are not added
        // again.
        assertNull(CloudSync.pullWeb())
        assertNull(CloudSync.pullWeb())
        assertEquals(listOf("pc1"), Store.sales.value.map { it.id })
        // b1 was added and b0 removed by the delete row.
        assertEquals(listOf("b1"), Store.budget.value.map { it.id })
    }

    @Test fun exportHoldsTheSaleAndMonthlyBackupsListAndSave() {
        Store.saveSales(listOf(sale("s1", "Netflix Premium", 1200)), sync = false)
        // An xlsx file is a zip archive. Every entry is read as UTF-8 and joined, so the product
        // name can be searched anywhere in the workbook.
        val xlsx = CloudSync.downloadExcel().getOrThrow()
        val zip = ZipInputStream(ByteArrayInputStream(xlsx))
        val text = generateSequence { zip.nextEntry }.map { zip.readBytes().toString(Charsets.UTF_8) }.joinToString()
        assertTrue(text.contains("Netflix Premium"))
        val scenario = launchMain()
        compose.openSettings()
        compose.onNodeWithText("Open my backups").performScrollTo().performClick()
        // The backup list labels the current month through the same monthLabel the UI uses.
        val label = monthLabel(Ledger.monthKey(System.currentTimeMillis()))
        compose.waitForText(label)
        compose.onNodeWithText(label).performClick()
        val out = File.createTempFile("month", ".xlsx")
        scenario.answerPicker(out)
        compose.waitForText("Backup saved on your device.")
        // "PK" is the zip signature at the start of every xlsx file.
        assertTrue(String(out.readBytes().copyOf(2)) == "PK")
    }

    @Test fun serverFilesRefuseANonSheetAndKeepAnUploadedOne() {
        val scenario = launchMain()
        compose.waitForText("Today's sales")
        compose.openTab("Business")
        compose.onNodeWithText("Dashboard").performClick()
        compose.onNodeWithText("Server files").performScrollTo().performClick()
        compose.onNodeWithText("Upload an Excel file").performScrollTo().performClick()
        // A text file is refused even though it is small.
        scenario.answerPicker(File.createTempFile("notes", ".txt").apply { writeText("not a sheet") })
        compose.waitForText("Only Excel (.xlsx) files up to 5 MB.")
        val sheet = File.createTempFile("list", ".xlsx")
        // A real sheet written by ProductSheet.writeXlsx must be accepted. The file list then
        // shows a name containing "upload-".
        sheet.outputStream().use { ProductSheet.writeXlsx(listOf(Product("p", "Canva", "Rs 1")), it) }
        compose.onNodeWithText("Upload an Excel file").performScrollTo().performClick()
        scenario.answerPicker(sheet)
        compose.waitForText("File uploaded.")
        compose.waitForText("upload-")
    }

    @Test fun wrongRecoveryCodeShowsItsErrorAndTheRightOneRestores() {
        Store.saveSales(listOf(sale("old1", "YouTube", 400)), sync = false)
        // The push stores old1 on the server under the current token.
        assertNull(CloudSync.pushNow())
        // Maps the email to that token, so the stub can find the old account from the address.
        Stub.write("emails.json", """{"ali@example.com": "${Store.settings.value.cloudToken}"}""")
        Store.saveSales(emptyList(), sync = false)
        // Clearing the token and setting oldData makes the old-data offer open at launch.
        Store.updateSettings { it.copy(cloudToken = "") }
        License.oldData.value = 3
        launchMain()
        compose.waitForText("Old data found")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Email of the old account").performTextInput("ali@example.com")
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("We emailed a 6-digit code")
        val code = File(Stub.data, "mail/ali@example.com.txt").readText().trim()
        // Picks a code that surely differs from the mailed one, whatever that one is.
        compose.onNodeWithText("Code").performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Restore").performClick()
        compose.waitForText("This code is wrong.")
        compose.onNodeWithText("Code").performTextReplacement(code)
        compose.onNodeWithText("Restore").performClick()
        compose.waitUntil(10_000) { Store.sales.value.isNotEmpty() }
        assertEquals("YouTube", Store.sales.value.single().product)
        // The dialog closes and the offer does not come back today.
        compose.waitUntil { License.oldData.value == 0 }
        // The same yyyy-MM-dd English format is expected under the olddata_day mark.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date())
        assertEquals(today, Store.mark("olddata_day"))
    }

    @Test fun unknownTokenIsRegisteredAgainOnPush() {
        // A token the stub never issued. The push must still succeed and end with a new token in
        // its place.
        Store.updateSettings { it.copy(cloudToken = "not-given-by-the-server") }
        assertNull(CloudSync.pushNow())
        assertNotEquals("not-given-by-the-server", Store.settings.value.cloudToken)
    }

    @Test fun pcCodeAndDisconnect() {
        launchMain()
        compose.openSettings()
        compose.onNodeWithText("Get PC code").performScrollTo().performClick()
        compose.waitForText("Valid for 10 minutes")
        compose.onNodeWithText("Disconnect all PCs").performScrollTo().performClick()
        // Disconnecting reports the count of PCs, here one after the code request.
        compose.waitForText("1 PC disconnected.")
    }
}
