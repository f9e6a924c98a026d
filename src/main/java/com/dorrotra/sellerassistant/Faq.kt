/*
 * Stores a question-and-answer pair as JSON; fromJson requires an id and reads a missing question
 * or answer as an empty string.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

/** A question with its answer. */
data class Faq(
    val id: String,
    val q: String,
    val a: String,
) {
    fun toJson() = JSONObject().put("id", id).put("q", q).put("a", a)

    companion object {
        fun fromJson(o: JSONObject) = Faq(
            id = o.getString("id"),
            q = o.optString("q"),
            a = o.optString("a"),
        )
    }
}
