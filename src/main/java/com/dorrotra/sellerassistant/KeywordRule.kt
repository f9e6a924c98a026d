/*
 * Saves a keyword rule as JSON, writing the mode by its enum name so that fromJson can restore it
 * with valueOf.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

/** A single keyword → reply(ies) mapping. */
data class KeywordRule(
    val id: String,
    val keywords: List<String>,
    val replies: List<String>,
    val mode: MatchMode = MatchMode.CONTAINS,
    val enabled: Boolean = true,
) {
    fun toJson() = JSONObject()
        .put("id", id)
        .put("keywords", JSONArray(keywords))
        .put("replies", JSONArray(replies))
        .put("mode", mode.name)
        .put("enabled", enabled)

    companion object {
        // The id, keywords and replies are required, because getString and getJSONArray throw
        // JSONException when a key is missing. A missing enabled flag reads as true.
        fun fromJson(o: JSONObject) = KeywordRule(
            id = o.getString("id"),
            keywords = o.getJSONArray("keywords").strings(),
            replies = o.getJSONArray("replies").strings(),
            // Unknown or missing mode names fall back to CONTAINS.
            mode = runCatching { MatchMode.valueOf(o.optString("mode")) }.getOrDefault(MatchMode.CONTAINS),
            enabled = o.optBoolean("enabled", true),
        )
    }
}
