/*
 * Holds one log record and converts it to and from a JSON object that uses short keys, such as "t"
 * for time and "st" for status.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

data class LogEntry(
    val time: Long, val app: String, val contact: String, val preview: String,
    val kind: ReplyKind, val status: LogStatus,
) {
    fun toJson() = JSONObject().put("t", time).put("a", app).put("c", contact).put("p", preview)
        .put("k", kind.name).put("st", status.name)

    companion object {
        // Missing fields fall back to optLong and optString defaults, and an unknown or missing
        // kind or status becomes ReplyKind.DEFAULT or SENT instead of throwing.
        fun fromJson(o: JSONObject) = LogEntry(
            o.optLong("t"), o.optString("a"), o.optString("c"), o.optString("p"),
            runCatching { ReplyKind.valueOf(o.optString("k")) }.getOrDefault(ReplyKind.DEFAULT),
            runCatching { LogStatus.valueOf(o.optString("st")) }.getOrDefault(LogStatus.SENT),
        )
    }
}
