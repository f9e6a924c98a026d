/*
 * One income or spending record that round-trips through JSON: toJson writes short keys and
 * fromJson reads those same keys back, filling in defaults.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

data class BudgetEntry(
    val id: String,
    val time: Long,        // when it happened
    val kind: String,      // IN or OUT
    val category: String,
    val note: String,
    val amount: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("t", time).put("k", kind)
        .put("cat", category).put("note", note).put("a", amount)

    companion object {
        // Only id is required, and getString throws if it is absent; a missing kind becomes
        // Budget.OUT, a missing time or amount becomes 0, and missing text becomes empty.
        fun fromJson(o: JSONObject) = BudgetEntry(
            id = o.getString("id"), time = o.optLong("t"),
            kind = o.optString("k", Budget.OUT), category = o.optString("cat", ""),
            note = o.optString("note", ""), amount = o.optLong("a"),
        )
    }
}
