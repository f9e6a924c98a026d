package com.dorrotra.sellerassistant

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BudgetTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    private fun openSalaryTab() {
        launchMain()
        compose.waitForText("Today's sales")
        compose.openTab("Salary & Budget")
        compose.waitForText("+ Add spending")
    }

    private fun addEntry(button: String, cat: String, amount: String) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.onNodeWithText(cat).performScrollTo().performClick()
        compose.onNodeWithText("Amount (Rs)").performTextInput(amount)
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Saved.")
        compose.onNodeWithText("Close").performClick()
    }

    private fun setPlan(field: String, value: String) {
        compose.onNodeWithText("Salary and goals").performScrollTo().performClick()
        compose.onNodeWithText(field).performScrollTo().performTextReplacement(value)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The button, above the editor's own title, closes the editor.
        compose.onAllNodesWithText("Salary and goals")[0].performScrollTo().performClick()
    }

    @Test fun spendingChangesTheMonthAndHomeAndAZeroIsNotSaved() {
        openSalaryTab()
        compose.onNodeWithText("+ Add spending").performScrollTo().performClick()
        compose.onNodeWithText("Add").assertIsNotEnabled()
        compose.onNodeWithText("Amount (Rs)").performTextInput("0")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        addEntry("+ Add spending", "Grocery", "2000")
        assertEquals(listOf(Triple(Budget.OUT, "Grocery", 2000L)), Store.budget.value.map { Triple(it.kind, it.category, it.amount) })
        compose.waitForText("-Rs 2,000")
        compose.openTab("Home")
        compose.onNodeWithText("Salary").performClick()
        compose.waitForText("Left this month")
        compose.onNodeWithText("-Rs 2,000").assertExists()
        assertEquals("salary", Store.homeMode.value)
    }

    @Test fun planSalaryCountsOnceWithALoggedSalary() {
        openSalaryTab()
        setPlan("Monthly salary (Rs)", "50000")
        assertEquals(50_000L, Store.budgetPlan.value.salary)
        addEntry("+ Add income", "Salary", "50000")
        val now = System.currentTimeMillis()
        assertEquals(50_000L, Budget.month(Store.budget.value, Store.budgetPlan.value, Ledger.monthKey(now), now).income)
        compose.waitForText("Rs 50,000")
    }

    @Test fun spendingOverACategoryLimitIsFlagged() {
        openSalaryTab()
        setPlan("Grocery", "1000")
        assertEquals(mapOf("Grocery" to 1000L), Store.budgetPlan.value.limits)
        addEntry("+ Add spending", "Grocery", "1500")
        compose.waitForText("Over the limit: Grocery Rs 1,500 / Rs 1,000")
    }

    @Test fun categoriesAddYourOwnAndHideABuiltIn() {
        openSalaryTab()
        compose.onNodeWithText("Categories").performScrollTo().performClick()
        compose.onNodeWithText("＋ New category").performClick()
        compose.onNodeWithText("Name").performTextInput("Gym")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Gym")
        compose.onAllNodesWithText("✕")[0].performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals(listOf("Gym"), Store.budgetPlan.value.customCats)
        assertEquals(setOf("Rent"), Store.budgetPlan.value.hiddenCats)
    }

    @Test fun budgetRules() {
        val plan = BudgetPlan(hiddenCats = setOf("Rent"))
        assertEquals(emptySet<String>(), Budget.addCat(plan, " rent ").hiddenCats)
        val gym = Budget.addCat(plan, "Gym")
        assertEquals(gym, Budget.addCat(gym, "GYM"))
        assertEquals(plan, Budget.addCat(plan, "  "))
        assertEquals(listOf("Gym", "Other"), Budget.spendCats(Budget.addCat(gym, "Other")).takeLast(2))
        assertEquals(gym, Budget.removeCat(gym, "Other"))
        assertEquals(emptyList<String>(), Budget.removeCat(gym, "Gym").customCats)
        assertEquals(setOf("Rent", "Gas"), Budget.removeCat(plan, "Gas").hiddenCats)

        val now = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 10, 12, 0) }.timeInMillis
        val m = Budget.month(emptyList(), BudgetPlan(salary = 31_000, savingPct = 10), "2026-03", now)
        assertEquals(22, m.daysLeft)
        assertEquals((31_000L - 3_100) / 22, m.perDay)
        assertEquals(30, Budget.month(emptyList(), BudgetPlan(), "2026-04", now).daysLeft)
        assertEquals(0, Budget.month(emptyList(), BudgetPlan(), "2026-02", now).daysLeft)

        val loaded = BudgetPlan.fromJson(JSONObject("""{"salary_day":35,"saving_pct":-5,"limits":{"Food":500,"Fun":0,"X":"a"},"custom_cats":["A","","A"]}"""))
        assertEquals(listOf(28, 0), listOf(loaded.salaryDay, loaded.savingPct))
        assertEquals(mapOf("Food" to 500L), loaded.limits)
        assertEquals(listOf("A"), loaded.customCats)
        assertTrue(BudgetPlan.fromJson(JSONObject()).limits.isEmpty())
    }
}
