/*
 * Records one sale with its amount, cost, end date and reminder time, and stores it as JSON under
 * short keys that fromJson reads back.
 */
package com.dorrotra.sellerassistant

import org.json.JSONObject

data class Sale(
    val id: String,
    val time: Long,
    val phone: String,
    val name: String,
    val product: String,
    val amount: Long,
    val cost: Long,
    val payMethod: String,
    val endDate: Long = 0L,
    val months: Int = 0,
    val remindedAt: Long = 0L,
    val email: String = "",
    val status: String = ""
) {
    /**
     * Profit is computed on each read and never stored; for example, amount 500 and cost 300 give
     * 200.
     */
    val profit: Long get() = amount - cost
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("t", time); put("ph", phone); put("n", name)
        put("p", product); put("a", amount); put("c", cost); put("pm", payMethod)
        put("e", endDate); put("m", months); put("r", remindedAt); put("em", email)
        // status is stored only when it is not empty
        if (status.isNotEmpty()) put("wst", status)
    }
    companion object {
        /**
         * Only id is required; a missing wst key reads back as an empty status, which matches
         * toJson leaving it out.
         */
        fun fromJson(o: JSONObject) = Sale(
            o.getString("id"), o.optLong("t"), o.optString("ph"), o.optString("n"),
            o.optString("p"), o.optLong("a"), o.optLong("c"), o.optString("pm"),
            o.optLong("e"), o.optInt("m"), o.optLong("r"), o.optString("em", ""),
            o.optString("wst", "")
        )
    }
}
