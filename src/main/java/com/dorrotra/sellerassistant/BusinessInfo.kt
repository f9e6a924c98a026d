/*
 * Keeps a business's text fields, product list, FAQ list and learned FAQ list together as one
 * immutable value that converts to and from org.json objects. toJson writes each field under its
 * own key and nests Product and Faq entries through their own toJson. fromJson reads the same keys
 * back, so both sides must keep matching key names.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONObject

/** Information about the business: description, products, payment and ordering details, FAQs and replies. */
data class BusinessInfo(
    val about: String = "",
    val products: List<Product> = emptyList(),
    val payment: String = "",
    val ordering: String = "",
    val faqs: List<Faq> = emptyList(),
    val extra: String = "",
    val paymentDoneReply: String = "",
    val greetingReply: String = "",
    val learned: List<Faq> = emptyList()
) {
    /**
     * isBlank treats whitespace-only text as empty, so about = "   " with no other content still
     * counts as empty.
     */
    val isEmpty get() = about.isBlank() && products.isEmpty() && payment.isBlank()
        && ordering.isBlank() && faqs.isEmpty() && extra.isBlank()
    // paymentDoneReply, greetingReply and learned are not part of isEmpty.

    fun toJson(): JSONObject = JSONObject()
        .put("about", about)
        .put("payment", payment)
        .put("ordering", ordering)
        .put("extra", extra)
        .put("products", JSONArray(products.map { it.toJson() }))
        .put("faqs", JSONArray(faqs.map { it.toJson() }))
        .put("paymentDoneReply", paymentDoneReply)
        .put("greetingReply", greetingReply)
        .put("learned", JSONArray(learned.map { it.toJson() }))

    companion object {
        // Elements are read with getJSONObject, which throws JSONException on a non-object entry,
        // so one malformed element fails the whole load.
        fun fromJson(o: JSONObject): BusinessInfo {
            // A missing or non-array key falls back to an empty JSONArray, so its mapping range
            // below runs zero times.
            val prods = o.optJSONArray("products") ?: JSONArray()
            val faqs = o.optJSONArray("faqs") ?: JSONArray()
            val lrn = o.optJSONArray("learned") ?: JSONArray()
            // Missing string keys become empty strings through optString.
            return BusinessInfo(
                about = o.optString("about"),
                products = (0 until prods.length()).map { Product.fromJson(prods.getJSONObject(it)) },
                payment = o.optString("payment"),
                ordering = o.optString("ordering"),
                faqs = (0 until faqs.length()).map { Faq.fromJson(faqs.getJSONObject(it)) },
                extra = o.optString("extra"),
                paymentDoneReply = o.optString("paymentDoneReply"),
                greetingReply = o.optString("greetingReply"),
                learned = (0 until lrn.length()).map { Faq.fromJson(lrn.getJSONObject(it)) }
            )
        }
    }
}
