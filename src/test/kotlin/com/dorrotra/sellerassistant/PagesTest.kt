/*
 * Drives the app's screens under Robolectric to check three page flows, and unit-checks the date
 * rules of the backup reminder. Each test starts from freshApp in English with the licensed state
 * already set, so launchMain lands past onboarding and the licence gate. The UI tests set up Store
 * values and the stub server's files before launching, then check both the screen's text and the
 * stored values.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dorrotra.sellerassistant.ui.BackupReminder
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    @Test fun privacyPolicyOpensFromSettings() {
        launchMain()
        compose.openSettings()
        compose.onNodeWithText("Read the privacy policy").performScrollTo().performClick()
        compose.waitForText("What we keep")
        compose.onNodeWithText("Your responsibility").performScrollTo()
    }

    @Test fun backupReminderOpensTheBackupsAndIsNotShownAgainThisMonth() {
        Store.saveSales(listOf(Sale("s", System.currentTimeMillis(), "", "Ali", "Canva", 100, 0, "Cash")), sync = false)
        // Blank marks undo the ones freshApp writes for today, so the reminder shows when the app
        // opens.
        Store.setMark("backup_month", "")
        Store.setMark("backup_year_day", "")
        launchMain()
        compose.waitForText("backup")
        compose.onNodeWithText("Open backups").performClick()
        compose.waitForText("Monthly backups")
        // Opening the backups from the reminder records the current month key, which keeps the
        // reminder away for the rest of the month.
        assertEquals(Ledger.monthKey(System.currentTimeMillis()), Store.mark("backup_month"))
    }

    @Test fun websiteOrdersArePulledWhenTheAppOpens() {
        // The order is stamped with the current time so it falls in this month and is counted in
        // the "1 this month" line.
        Stub.write("web_orders.json", json("""{"id":"w1","t":${System.currentTimeMillis()},"n":"Sara","p":"Canva","a":900,"st":"processing"}"""))
        Stub.write("web_products.json", "[]")
        launchMain()
        compose.waitForText("1 this month")
        assertEquals(listOf("w1"), Store.webOrders.value.map { it.id })
    }

    @Test fun backupReminderRules() {
        // Calendar months count from zero and clear() zeroes the time, so each value is midnight
        // of that date in 2026.
        fun day(m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(2026, m, d) }
        // On March 2 with February last marked, a monthly reminder is due; once March is marked,
        // nothing is due.
        assertEquals(BackupReminder.Kind.MONTH, BackupReminder.due(day(Calendar.MARCH, 2), "2026-02", ""))
        assertEquals(BackupReminder.Kind.NONE, BackupReminder.due(day(Calendar.MARCH, 2), "2026-03", ""))
        // On December 16 with the month marked and no year mark, nothing is due; from December 17
        // the yearly reminder is due unless the year mark already holds that same day.
        assertEquals(BackupReminder.Kind.NONE, BackupReminder.due(day(Calendar.DECEMBER, 16), "2026-12", ""))
        assertEquals(BackupReminder.Kind.YEAR, BackupReminder.due(day(Calendar.DECEMBER, 17), "2026-12", "2026-12-16"))
        assertEquals(BackupReminder.Kind.NONE, BackupReminder.due(day(Calendar.DECEMBER, 17), "2026-12", "2026-12-17"))
        // On January 31 with January marked, the yearly reminder is still due; on January 5 the
        // year at risk is 2025 and the previous month key is 2025-12.
        assertEquals(BackupReminder.Kind.YEAR, BackupReminder.due(day(Calendar.JANUARY, 31), "2026-01", ""))
        assertEquals(2025, BackupReminder.yearAtRisk(day(Calendar.JANUARY, 5)))
        assertEquals("2025-12", BackupReminder.previousMonthKey(day(Calendar.JANUARY, 5)))
    }
}
