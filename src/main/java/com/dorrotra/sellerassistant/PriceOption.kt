/*
 * Holds a labelled price and round-trips it through JSON; missing keys read back as empty strings.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

data class PriceOption(val label: String, val price: String) {
    fun toJson(): JSONObject = JSONObject().put("label", label).put("price", price)
    companion object {
        fun fromJson(o: JSONObject) = PriceOption(o.optString("label", ""), o.optString("price", ""))
    }
}
