package com.dorrotra.sellerassistant

import java.util.Calendar

/**
 * Household budget: monthly income, spending by category, and how much is
 * left per day until the month ends after the saving goal is set aside.
 */
object Budget {

    const val IN  = "in"
    const val OUT = "out"

    val SPEND_CATS = listOf(
        "Rent", "Bills", "Electricity", "Gas", "Water", "Grocery", "Milk / Bread",
        "Transport", "Fuel", "Vehicle repair", "Mobile / Internet", "Education",
        "Kids", "Medical", "Eating out", "Shopping", "Personal care", "House help",
        "Pet", "Gifts", "Loan / Committee", "Charity", "Family", "Other",
    )
    val INCOME_CATS = listOf("Salary", "Bonus", "Side income", "Other")

    /** Visible built-in categories plus the seller's own - "Other" always last */
    fun spendCats(plan: BudgetPlan): List<String> {
        // "Other" is removed from both lists so it appears exactly once, at the end.
        val base = SPEND_CATS.filter { it !in plan.hiddenCats && it != "Other" }
        val extra = plan.customCats.filter { it !in base && it != "Other" }
        return base + extra + "Other"
    }

    /** Adds a category of the seller's own. Built-in wapis bulaya to hidden se hat jayega */
    fun addCat(plan: BudgetPlan, name: String): BudgetPlan {
        val n = name.trim().take(40)
        if (n.isEmpty()) return plan
        // Case-insensitive match. The built-in spelling is what leaves hiddenCats, not the typed
        // one.
        if (SPEND_CATS.any { it.equals(n, true) })          // built-in: bas wapis dikhana hai
            return plan.copy(hiddenCats = plan.hiddenCats - SPEND_CATS.first { it.equals(n, true) })
        if (plan.customCats.any { it.equals(n, true) })      // pehle se hai
            return plan
        return plan.copy(customCats = plan.customCats + n)
    }

    /**
     * Built-in categories are HIDDEN (can be re-added by name),
     * the seller's own ones are removed. "Other" cannot be removed.
     */
    fun removeCat(plan: BudgetPlan, name: String): BudgetPlan = when {
        name == "Other"            -> plan                                   // yahi to wapsi ki jagah hai
        // Matches exact case only, unlike addCat.
        name in SPEND_CATS         -> plan.copy(hiddenCats = plan.hiddenCats + name)
        else                       -> plan.copy(customCats = plan.customCats - name)
    }

    fun monthKey(t: Long) = Ledger.monthKey(t)   // same month keys as the ledger

    // ---------- the month ----------

    data class Month(
        val key: String,
        val salary: Long,
        val extraIncome: Long,
        val spent: Long,
        val byCat: List<Pair<String, Long>>,   // biggest first
        val daysInMonth: Int,
        val daysLeft: Int,
        val savingGoal: Long,                  // what the seller wants to set aside this month
    ) {
        val income: Long get() = salary + extraIncome
        val left: Long get() = income - spent
        /** What can go out per remaining day before month end, without breaking the saving goal */
        val perDay: Long get() = if (daysLeft <= 0) 0 else (left - savingGoal).coerceAtLeast(0) / daysLeft
        // Goes above 100 once spending passes income.
        val spentPct: Int get() = if (income <= 0) 0 else (spent * 100 / income).toInt()
        val overspent: Boolean get() = left < 0
    }

    fun month(entries: List<BudgetEntry>, plan: BudgetPlan, key: String, now: Long): Month {
        val mine = entries.filter { monthKey(it.time) == key }
        val ins  = mine.filter { it.kind == IN }
        val outs = mine.filter { it.kind == OUT }

        // Salary counts only if no "Salary" income was logged by hand — otherwise it's counted twice
        val salary = if (ins.any { it.category == "Salary" }) 0L else plan.salary
        val (start, end) = Ledger.monthRange(key)
        // an extra hour absorbs a daylight-saving day that is one hour short
        val dim = ((end - start + 3_600_000L) / 86_400_000L).toInt().coerceAtLeast(28)
        val daysLeft = when {
            now >= end -> 0
            now < start -> dim
            else -> {
                val day = Calendar.getInstance().apply { timeInMillis = now }
                // Example: in a 30-day month, the 30th still leaves 1 day.
                dim - day.get(Calendar.DAY_OF_MONTH) + 1   // today included
            }
        }
        val inSum = ins.sumOf { it.amount }
        val spent = outs.sumOf { it.amount }
        return Month(
            key = key,
            salary = salary,
            extraIncome = inSum,
            spent = spent,
            byCat = outs.groupBy { it.category }.map { it.key to it.value.sumOf { e -> e.amount } }.sortedByDescending { it.second },
            daysInMonth = dim,
            daysLeft = daysLeft,
            savingGoal = (inSum + salary) * plan.savingPct / 100,
        )
    }

    /** Categories that have gone past their limit this month */
    fun overLimits(m: Month, plan: BudgetPlan): List<Triple<String, Long, Long>> =
        m.byCat.mapNotNull { (cat, s) ->
            val limit = plan.limits[cat] ?: return@mapNotNull null
            // Only categories that have a limit are checked. Spending exactly the limit does not
            // count as over.
            if (s > limit) Triple(cat, s, limit) else null
        }

    /** Months that have entries, plus the current one, oldest first */
    fun months(entries: List<BudgetEntry>, now: Long): List<String> =
        (entries.map { monthKey(it.time) } + monthKey(now)).distinct().sorted()
}
