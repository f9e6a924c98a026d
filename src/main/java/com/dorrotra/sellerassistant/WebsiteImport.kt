package com.dorrotra.sellerassistant

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONArray

/**
 * "Import from my website" via the WooCommerce Store API endpoint
 * /wp-json/wc/store/v1/products. Every product found is added as a new
 * catalog entry with source "website".
 */
object WebsiteImport {

    sealed class Result {
        data class Ok(val products: List<Product>) : Result()
        /** reason: "not_woo" (404/bad response), "blocked" (401/403), "http_<code>", "network" */
        data class Fail(val reason: String) : Result()
    }

    /** "shop.example" -> "https://shop.example" */
    fun normalizeUrl(input: String): String {
        // Trailing slashes are dropped so the appended "/wp-json/..." path never produces a double
        // slash.
        val u = input.trim().trimEnd('/')
        return if (u.startsWith("http://") || u.startsWith("https://")) u
        else "https://$u"
    }

    /** Strip HTML tags/entities from WooCommerce text fields. */
    private fun stripHtml(s: String): String =
        s.replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&#8211;", "–")
            .replace("&#8217;", "'")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Fetch up to 10 pages (per_page=100). Blocking — call off the main thread.
     *
     * Price: the Store API returns the price as an integer string plus
     * currency_* fields (minor units); it is scaled with BigDecimal.
     */
    fun fetch(siteInput: String): Result {
        val base = normalizeUrl(siteInput)
        val out = mutableListOf<Product>()
        for (page in 1..10) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$base/wp-json/wc/store/v1/products?per_page=100&page=$page")
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 20000
                conn.setRequestProperty("Accept", "application/json")
                // Identify the app with its own user agent.
                conn.setRequestProperty("User-Agent", "FDS-Seller-Assistant")
                val code = conn.responseCode
                when (code) {
                    404 -> return Result.Fail("not_woo")     // no Store API = not WooCommerce
                    401, 403 -> return Result.Fail("blocked")
                }
                // Any other non-200 status also fails the whole import, not just this page.
                if (code != 200) return Result.Fail("http_$code")
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val arr = runCatching { JSONArray(text) }.getOrNull()
                    ?: return Result.Fail("not_woo")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val name = stripHtml(o.optString("name"))
                    // Items whose name is empty after stripping tags are skipped.
                    if (name.isEmpty()) continue
                    var displayPrice = ""
                    val p = o.optJSONObject("prices")
                    if (p != null) {
                        val raw = p.optString("price", "")
                        val minor = p.optInt("currency_minor_unit", 0)
                        val prefix = p.optString("currency_prefix")
                            .ifBlank { p.optString("currency_code", "") + " " }
                        val suffix = p.optString("currency_suffix", "")
                        val bd = raw.toBigDecimalOrNull()
                        if (bd != null) {
                            // Minor units shift the point, for example "1999" with minor unit 2
                            // gives 19.99. "21800" with minor unit 0 strips to 2.18E+4 (scale -2),
                            // so it is reset to scale 0 and shows as "21,800".
                            val scaled = bd.movePointLeft(minor).stripTrailingZeros()
                                .let { if (it.scale() < 0) it.setScale(0) else it }
                            displayPrice = "$prefix${scaled.formatAmount()}$suffix".trim()
                        }
                    }
                    // Details hold at most 160 characters of the stripped short description.
                    val short = stripHtml(o.optString("short_description")).take(160)
                    out.add(
                        Product(
                            id = UUID.randomUUID().toString(),
                            name = name,
                            price = displayPrice,
                            details = short,
                            source = "website"
                        )
                    )
                }
                // A page with fewer than 100 items is the last one. Full pages continue, up to
                // 1000 products over 10 pages.
                if (arr.length() < 100) break
            } catch (e: Exception) {
                // Any exception on any page discards the products already collected from earlier
                // pages.
                return Result.Fail("network")
            } finally {
                // Each page's connection is closed, also when the page ends the import early.
                conn?.disconnect()
            }
        }
        return Result.Ok(out)
    }

    /**
     * BigDecimal -> display string with comma thousands separators and a
     * plain decimal remainder (21800 -> "21,800", 21.8 -> "21.8"). Never
     * float; preserves real fractions.
     */
    private fun BigDecimal.formatAmount(): String {
        val whole = this.toBigInteger().toString()
        // Grouping is done from the right, e.g. "1234567" becomes "1,234,567".
        val grouped = whole.reversed().chunked(3).joinToString(",").reversed()
        // toBigInteger truncates, so the fraction is taken separately: 21.8 gives 0.8, shown as
        // ".8".
        val frac = this.remainder(BigDecimal.ONE).abs()
        if (frac.signum() == 0) return grouped
        // Drop the leading "0" of "0.x", keeping ".x".
        val fracStr = frac.toPlainString().removePrefix("0")
        return grouped + fracStr
    }
}
