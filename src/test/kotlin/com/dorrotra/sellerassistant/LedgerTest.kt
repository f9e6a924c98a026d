/*
 * Pure tests of Ledger's date and money logic, using fixed local-time instants so results do not
 * depend on today. They cover period ranges, month keys and daily revenue, month summaries that
 * count only paid website sales, renewals due per customer and product, and customer grouping and
 * search.
 */
package com.dorrotra.sellerassistant

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerTest {
    /**
     * Builds a local-time instant; m is 1-based and converted to Calendar's 0-based month. clear()
     * zeroes minutes' lower fields.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int = 12) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0) }.timeInMillis

    private fun sale(id: String, time: Long, amount: Long, phone: String = "", name: String = "", email: String = "",
                     product: String = "P", end: Long = 0, status: String = "") =
        Sale(id, time, phone, name, product, amount, 0, "Cash", end, email = email, status = status)

    @Test fun periodRangesAndMonthPages() {
        val now = at(2026, 3, 10, 15)
        // TODAY starts at local midnight and is open-ended.
        assertEquals(at(2026, 3, 10, 0) to Long.MAX_VALUE, Ledger.range(Period.TODAY, now))
        // WEEK starts six days before the 10th, so it spans seven days including today.
        assertEquals(at(2026, 3, 4, 0), Ledger.range(Period.WEEK, now).first)
        assertEquals(at(2026, 3, 1, 0), Ledger.range(Period.MONTH, now).first)
        // LAST_MONTH is half-open, from Feb 1 up to but not including Mar 1.
        assertEquals(at(2026, 2, 1, 0) to at(2026, 3, 1, 0), Ledger.range(Period.LAST_MONTH, now))
        assertEquals("2026-03", Ledger.monthKey(now))
        // Keys come from sale and expense months plus the current month, sorted. The empty
        // February is not filled in.
        assertEquals(listOf("2025-12", "2026-01", "2026-03"),
            Ledger.monthKeys(listOf(sale("a", at(2026, 1, 5), 1)), listOf(Expense("e", at(2025, 12, 31), "", "", 1, "")), now))
        val feb = Ledger.dailyRevenue(listOf(sale("a", at(2026, 2, 28), 5), sale("b", at(2026, 3, 1), 7)), "2026-02")
        assertEquals(28, feb.size)
        // February 2026 has 28 days. Index 27 is the 28th, and the Mar 1 sale is left out.
        assertEquals(5L, feb[27])
        val s = Ledger.summary(listOf(sale("x", at(2026, 3, 1), 100), sale("y", at(2026, 2, 27), 50)), emptyList(), Period.LAST_MONTH, now)
        // Only the Feb 27 sale of 50 is in last month.
        assertEquals(50L, s.revenue)
    }

    @Test fun unpaidWebStatusesAreLeftOutOfIncome() {
        val now = at(2026, 3, 10)
        val web = listOf(sale("w1", now, 300, status = "completed"), sale("w2", now, 200, status = "wc-pending"),
            sale("w3", now, 100, status = "cancelled"))
        val m = Ledger.monthSummary(listOf(sale("s", now, 1000)), listOf(Expense("e", now, "Ads", "", 150, "")), "2026-03", web)
        // Only "completed" counts, so 1000 + 300 = 1300. Pending and cancelled are left out.
        assertEquals(1300L, m.revenue)
        // The net is 1300 − 150 expense = 1150.
        assertEquals(1150L, m.net)
        assertEquals(2, m.salesCount)
    }

    @Test fun renewalsKeepTheNewestPeriodPerCustomerAndProduct() {
        val now = at(2026, 3, 10)
        val day = 86_400_000L
        val due = Ledger.renewalsDue(listOf(
            sale("old", now - 40 * day, 1, phone = "0300-1234567", product = "Netflix", end = now + 2 * day),
            sale("new", now - 5 * day, 1, phone = "+92 300 1234567", product = "netflix", end = now + 30 * day),
            sale("yt", now, 1, phone = "03001234567", product = "YouTube", end = now + 5 * day),
            sale("late", now, 1, phone = "03111111111", product = "Canva", end = now - 4 * day),
            sale("ago", now, 1, phone = "03222222222", product = "Canva", end = now - 2 * day),
        ), now)
        // "old" and "new" are the same customer, since the phone is normalised and the product
        // compared without case. The newer end (+30 days) hides the older. "late" ended 4 days ago
        // and drops out, "ago" ended 2 days ago and stays, and results sort by end date.
        assertEquals(listOf("ago", "yt"), due.map { it.id })
    }

    @Test fun customersGroupByPhoneEmailOrNameAndSearch() {
        val list = Ledger.customers(listOf(
            sale("1", 1, 100, phone = "03001234567", name = "Ali"),
            sale("2", 2, 50, phone = "+923001234567", name = ""),
            sale("3", 3, 70, email = "Sara@Mail.com", name = "Sara"),
            sale("4", 4, 30, email = "sara@mail.com "),
            sale("5", 5, 10, name = "Omar"), sale("6", 6, 10, name = " omar"),
            sale("7", 7, 10),
        ))
        // Ali's two sales join by phone (+92 vs leading 0), Sara's by email ignoring case and
        // spaces, and Omar's by trimmed name ignoring case. Sale 7 has no identifier and is left
        // out. The order follows the latest sale, newest first, and the name comes from that
        // latest sale.
        assertEquals(listOf(" omar" to 2, "Sara" to 2, "Ali" to 2), list.map { it.name to it.orders })
        // Ali's total is 100 + 50 = 150.
        assertEquals(150L, list.last().total)
        assertEquals(listOf("Ali"), Ledger.searchCustomers(list, "1234").map { it.name })
        assertEquals(listOf("Sara"), Ledger.searchCustomers(list, "MAIL.c").map { it.name })
        // Two digits are too short to search phones, so nothing matches even though Ali's number
        // contains 12.
        assertTrue(Ledger.searchCustomers(list, "12").isEmpty())
        // A blank query returns every customer.
        assertEquals(3, Ledger.searchCustomers(list, "  ").size)
    }
}
