/*
 * Holds one recorded expense and converts it to and from a JSON object with short keys, so toJson
 * output read by fromJson comes back unchanged.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

data class Expense(
    val id: String,
    val time: Long,
    val category: String,
    val note: String,
    val amount: Long,
    /** What this was paid with (free text, may be ""). */
    val paidWith: String,
) {
    fun toJson() = JSONObject()
        .put("id", id).put("t", time).put("cat", category)
        .put("note", note).put("a", amount).put("pw", paidWith)

    companion object {
        // Only id is required, because getString throws JSONException when it is absent; the other
        // missing fields read as 0 or "".
        fun fromJson(o: JSONObject) = Expense(
            id = o.getString("id"),
            time = o.optLong("t"),
            category = o.optString("cat"),
            note = o.optString("note"),
            amount = o.optLong("a"),
            paidWith = o.optString("pw"),
        )
    }
}
