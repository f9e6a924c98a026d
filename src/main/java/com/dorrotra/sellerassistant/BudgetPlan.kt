package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

/** Monthly budgeting plan. Holds the user's monthly net salary, the day of the month it arrives, a savings
 *  target %, and per-category caps. */
data class BudgetPlan(
    val salary: Long = 0L,
    val salaryDay: Int = 1,           // 1..28, day-of-month salary is expected to be received
    val savingPct: Int = 10,          // 0..90
    val limits: Map<String, Long> = emptyMap(),   // category name -> monthly limit; non-positive limits are dropped on load
    val customCats: List<String> = emptyList(),   // user-added categories
    val hiddenCats: Set<String> = emptySet()      // categories the user hid from their plan
) {
    /**
     * Limits are written as stored; clamping and dropping non-positive values happen only in
     * fromJson.
     */
    fun toJson(): JSONObject {
        val limitsObj = JSONObject().apply { for ((k, v) in limits) put(k, v) }
        return JSONObject()
            .put("salary", salary)
            .put("salary_day", salaryDay)
            .put("saving_pct", savingPct)
            .put("limits", limitsObj)
            .put("custom_cats", JSONArray(customCats))
            .put("hidden_cats", JSONArray(hiddenCats.toList()))
    }

    companion object {
        /**
         * Missing or out-of-range fields fall back or clamp: salary_day 35 loads as 28, saving_pct
         * -5 loads as 0.
         */
        fun fromJson(o: JSONObject): BudgetPlan {
            val limitsObj = o.optJSONObject("limits")
            return BudgetPlan(
                salary = o.optLong("salary", 0L),
                salaryDay = o.optInt("salary_day", 1).coerceIn(1, 28),
                savingPct = o.optInt("saving_pct", 10).coerceIn(0, 90),
                limits = if (limitsObj == null) emptyMap() else {
                    // A non-numeric limit reads as 0 and is dropped, so {"Food":500,"Fun":0} loads
                    // as only Food.
                    limitsObj.keys().asSequence().associateWith { k -> limitsObj.optLong(k) }.filter { it.value > 0L }
                },
                customCats = strs(o, "custom_cats").distinct(),
                hiddenCats = strs(o, "hidden_cats").toSet()
            )
        }

        private fun strs(o: JSONObject, key: String): List<String> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            // Blank entries are skipped; customCats then also drops repeats, keeping the first.
            return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }
    }
}
