/*
 * Holds a catalogue item with its keywords and priced variants, and converts it to and from a JSON
 * object whose keys match the field names, using PriceOption for each variant.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

data class Product(
    val id: String,
    val name: String,
    val price: String,
    val details: String = "",
    val keywords: List<String> = emptyList(),
    val source: String = "app",
    val siteId: String = "",
    val variants: List<PriceOption> = emptyList()
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("price", price).put("details", details)
        .put("keywords", JSONArray(keywords)).put("source", source).put("siteId", siteId)
        .put("variants", JSONArray(variants.map { it.toJson() }))

    companion object {
        // Only id is required, because getString throws when it is absent; other fields fall back
        // to their defaults, and missing keyword or variant arrays become empty lists.
        fun fromJson(o: JSONObject) = Product(
            o.getString("id"), o.optString("name"), o.optString("price"), o.optString("details"),
            o.optJSONArray("keywords")?.strings() ?: emptyList(),
            o.optString("source", "app"), o.optString("siteId", ""),
            o.optJSONArray("variants")?.let { a ->
                (0 until a.length()).map { i -> PriceOption.fromJson(a.getJSONObject(i)) }
            } ?: emptyList()
        )
    }
}
