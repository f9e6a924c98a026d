package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

/** Per-contact memory, stored as compact JSON. */
data class ContactMemory(
    val lastSeen: Long = 0L,
    val lastWelcome: Long = 0L,
    val lastDefault: Long = 0L,
    /** When this contact was first seen (0 = never). Falls back to lastSeen when loading. */
    val firstSeen: Long = 0L,
    val menuNode: String? = null,
    val menuAt: Long = 0L,
    /** Ids of the products last shown to this contact, in order; blank entries are dropped on load. */
    val productIds: List<String> = emptyList(),
    val productAt: Long = 0L,
) {
    /**
     * Keys are kept short to keep the stored JSON compact. A null menuNode is written as JSON null
     * so fromJson reads it back as null.
     */
    fun toJson() = JSONObject()
        .put("s", lastSeen)
        .put("w", lastWelcome)
        .put("d", lastDefault)
        .put("f", firstSeen)
        .put("m", menuNode ?: JSONObject.NULL)
        .put("ma", menuAt)
        .put("pi", JSONArray(productIds))
        .put("pa", productAt)

    companion object {
        // Missing numeric keys load as 0. Data without "f" takes lastSeen as firstSeen. A missing
        // or null "m" gives a null menuNode.
        fun fromJson(o: JSONObject) = ContactMemory(
            lastSeen = o.optLong("s"),
            lastWelcome = o.optLong("w"),
            lastDefault = o.optLong("d"),
            firstSeen = o.optLong("f", o.optLong("s")),
            menuNode = if (o.isNull("m")) null else o.optString("m"),
            menuAt = o.optLong("ma"),
            productIds = o.optJSONArray("pi")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
                ?: emptyList(),
            productAt = o.optLong("pa"),
        )
    }
}
