/*
 * Drives the whole app under Robolectric and Compose to check how sales, expenses and renewals
 * move between Store and the screens. A sale typed into the form must land in Store.sales with the
 * chosen price, payment method and end date, and then show in the list, the home totals and the
 * customers tab. An expense must lower the home net figure. A renewal that falls due must be
 * listed, and sending it must stamp the sale and start a WhatsApp link. Each test seeds Store with
 * sync = false before launchMain, so the first screen already holds the data.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class BusinessTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000). For example, now - 60 * day puts the seeded
     * sale about two months back, so it stays out of today's totals.
     */
    private val day = 86_400_000L

    @Test fun saleFromTheFormShowsOnHomeInTheListAndInCustomers() {
        val now = System.currentTimeMillis()
        Store.saveBusiness(BusinessInfo(products = listOf(Product("p1", "Netflix 1 Month", "Rs 1,100"))), sync = false)
        // The earlier sale gives Zara as a second customer, so the customers tab later shows two
        // people while home counts only one sale today. The 800 cost expected at the end appears
        // only on this seeded sale.
        Store.saveSales(listOf(Sale("old", now - 60 * day, "", "Zara", "Netflix 1 Month", 1000, 800, "Cash")), sync = false)
        launchMain()
        compose.waitForText("Today's sales")
        compose.onNodeWithText("+ New sale").performScrollTo().performClick()
        compose.waitForText("Save sale")
        // Save stays disabled until a product and amount are given.
        compose.onNodeWithText("Save sale").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Product").performTextInput("netf")
        // Clicking the suggestion by its price fills both the product and the amount of 1100.
        compose.onNodeWithText("Rs 1,100").performClick()
        compose.onNodeWithText("Phone").performScrollTo().performTextInput("0300 1234567")
        compose.onNodeWithText("Name").performTextInput("Bilal")
        compose.onNodeWithText("JazzCash").performScrollTo().performClick()
        // A one-month duration sets endDate, which the assertion below ties to
        // Ledger.addMonths(s.time, 1).
        compose.onNodeWithText("1 months").performScrollTo().performClick()
        compose.onNodeWithText("Save sale").performScrollTo().assertIsEnabled().performClick()
        compose.waitForText("Sale saved.")
        val s = Store.sales.value.last()
        assertEquals(listOf("Netflix 1 Month", 1100L, 800L, "JazzCash", "Bilal"), listOf(s.product, s.amount, s.cost, s.payMethod, s.name))
        assertEquals(Ledger.addMonths(s.time, 1), s.endDate)

        compose.onNodeWithText("All").performClick()
        compose.waitForText("Bilal")
        compose.openTab("Home")
        // Only Bilal's sale falls on today, because Zara's is 60 days old.
        compose.waitForText("1 sales today")
        compose.onNodeWithText("Rs 1,100").assertExists()
        compose.onNodeWithText("Customers").performScrollTo().performClick()
        // Two customers: Bilal from the form and Zara from the seed.
        compose.waitForText("Customers (2)")
        compose.onNodeWithText("Bilal").assertExists()
    }

    @Test fun anExpenseLowersTheNetProfit() {
        Store.saveSales(listOf(Sale("s", System.currentTimeMillis(), "", "Ali", "Canva", 1000, 600, "Cash")), sync = false)
        launchMain()
        // The seeded sale shows 1000 − 600 = Rs 400 profit before any expense.
        compose.waitForText("Rs 400")
        compose.onNodeWithText("Add expense").performScrollTo().performClick()
        compose.waitForText("Hosting")
        compose.onNodeWithText("Hosting").performClick()
        compose.onNodeWithText("Amount (Rs)").performTextInput("150")
        compose.onNodeWithText("Save expense").performScrollTo().performClick()
        compose.waitForText("Expense saved.")
        assertEquals(listOf("Hosting" to 150L), Store.expenses.value.map { it.category to it.amount })
        compose.openTab("Home")
        // The 150 expense lowers 400 to Rs 250.
        compose.waitForText("Rs 250")
    }

    @Test fun renewalDueSoonIsListedAndSendingItStampsTheSale() {
        val now = System.currentTimeMillis()
        // The start is one month back plus three days, so its one-month end date falls about three
        // days ahead. That is inside the 7-day window counted by "1 in 7 days".
        val start = Ledger.addMonths(now, -1) + 3 * day
        Store.saveSales(listOf(Sale("r1", start, "03001234567", "Ali", "YouTube", 500, 0, "Cash", Ledger.addMonths(start, 1), 1)), sync = false)
        val scenario = launchMain()
        compose.waitForText("1 in 7 days")
        compose.onNodeWithText("Renewals").performScrollTo().performClick()
        compose.waitForText("Ali · YouTube")
        compose.onNodeWithText("Send renewal on WhatsApp").performScrollTo().performClick()
        assertTrue(Store.sales.value.single().remindedAt > 0)
        scenario.onActivity {
            val sent = Shadows.shadowOf(it.application).nextStartedActivity
            // The stored number 03001234567 reaches the wa.me link as 923001234567, with the
            // leading 0 replaced by 92.
            assertTrue(sent.data.toString().startsWith("https://wa.me/923001234567?text="))
        }
    }
}
