/*
 * Models a website order read from short JSON keys and turns it into a Sale with zero cost,
 * "Website" as pay method and end date 0.
 */
package com.dorrotra.sellerassistant

import org.json.JSONException
import org.json.JSONObject

/**
 * An order placed on the store website.
 */
data class WebOrder(
    val id: String,
    val time: Long = 0,
    val name: String = "",
    val phone: String = "",
    val product: String = "",
    val amount: Long = 0,
    val status: String = "",
) {
    /** Convert to a [Sale]. */
    fun toSale(): Sale = Sale(
        id = id,
        time = time,
        phone = phone,
        name = name,
        product = product,
        amount = amount,
        cost = 0,
        payMethod = "Website",
        endDate = 0L,
        status = status,
    )

    companion object {
        // Only "id" is required, since getString throws JSONException when it is absent, while
        // every other key falls back to a default; status loses a leading "wc-" and is lowercased,
        // so "wc-Processing" becomes "processing".
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = WebOrder(
            id = o.getString("id"),
            time = o.optLong("t", 0),
            name = o.optString("n", ""),
            phone = o.optString("ph", ""),
            product = o.optString("p", ""),
            amount = o.optLong("a", 0),
            status = o.optString("st", "").removePrefix("wc-").lowercase(),
        )
    }
}
