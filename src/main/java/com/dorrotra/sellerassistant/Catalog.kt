/*
 * Classifies customer messages and matches them to products, then renders price cards as text with
 * asterisk-wrapped names. Every check runs on tokens(): the lowercased message split on runs of
 * non-letter, non-digit characters. find() scores products by fuzzy matches against their
 * distinctive words and prefers products with a site id. isListRequest, directQuote and
 * isPriceFollowUp label the intent, and pickVariants narrows a product's variants by a duration
 * read from the message. The object holds only fixed word sets and regexes, so its methods can be
 * called in any order.
 */
package com.dorrotra.sellerassistant

import kotlin.math.abs

/**
 * Catalog matching: find the products a customer asked about (fuzzy, per
 * product), detect a "list/services/kya kya" request, pick the price variants a
 * question is about, and render product price cards.
 */
object Catalog {

    // Phrases that ask for the whole catalog / services list.
    val LIST_WORDS = listOf(
        "list", "services", "service list", "price list", "rate list", "all products",
        "products", "packages", "all packages", "catalog", "catalogue", "items",
        "kya kya", "sab products", "sari services", "saari services", "tamam",
        "rates", "prices"
    )

    // Words too generic to identify a product by themselves.
    private val GENERIC = setOf(
        "month", "months", "monthly", "mahina", "mahine", "year", "years", "yearly",
        "saal", "day", "days", "din", "week", "weeks", "rs", "pkr", "price", "rate",
        "package", "packages", "pack", "plan", "plans", "subscription", "account",
        "the", "and", "for", "with", "of", "a", "an", "in", "per", "full", "hd", "4k",
        "premium", "basic", "standard", "screen", "screens", "device", "devices",
        "new", "offer", "deal", "best", "pro", "plus"
    )

    /**
     * Splits on punctuation and spaces alike while keeping letters of any script and digits whole.
     */
    private val nonWord = Regex("[^\\p{L}\\p{N}]+")

    /**
     * For example, "6-Month Netflix!!" gives ["6", "month", "netflix"]; empty pieces from leading
     * or trailing separators are dropped.
     */
    fun tokens(s: String): List<String> =
        s.lowercase().split(nonWord).filter { it.isNotEmpty() }

    /** True if the customer is asking for the whole catalog/services list. */
    fun isListRequest(message: String, extraTriggers: List<String> = emptyList()): Boolean {
        // Padding with spaces and joining tokens by single spaces makes contains() match whole
        // words only: " price list " is found in " price list bhejo ", but " list " is not found
        // in " listing ".
        val norm = " " + tokens(message).joinToString(" ") + " "
        // Triggers are normalized the same way; a trigger with no tokens becomes blank and is
        // skipped by the check below.
        val triggers = (LIST_WORDS + extraTriggers).map { " ${tokens(it).joinToString(" ")} " }
        if (triggers.any { it.isNotBlank() && norm.contains(it) }) return true
        // "prices kya hain" style -> a very generic price question is also a list intent
        val toks = tokens(message)
        // Fallback for messages made only of price or filler words that include a real price word,
        // such as "prices kya hain".
        if (toks.isNotEmpty() && toks.all { it in PRICE_ONLY } &&
            toks.any { it in setOf("price", "prices", "rate", "rates", "qeemat", "qimat", "kitne", "kitna", "kitnay") }
        ) return true
        return false
    }

    /** Significant (distinctive) words of a product name — generic filler removed — plus its keyword tokens. */
    fun significant(p: Product): Set<String> {
        // Name words must have 3+ chars and a letter and must not be generic, so "Netflix 4K
        // Premium 1 Month" yields only "netflix". Keyword words just need 2+ chars and skip the
        // generic filter.
        val nameWords = tokens(p.name).filter { it !in GENERIC && it.any(Char::isLetter) && it.length >= 3 }
        val keywordWords = p.keywords.flatMap { tokens(it) }.filter { it.length >= 2 }
        return (nameWords + keywordWords).toSet()
    }

    /**
     * Fuzzy "same word" match: exact, one being a prefix of the other,
     * or a near-miss typo within a small edit distance.
     */
    fun similar(word: String, target: String): Boolean {
        if (word == target) return true
        // The prefix rule needs both words to have 4+ chars: "netf" matches "netflix", but "net"
        // does not.
        if (word.length >= 4 && target.length >= 4 && (target.startsWith(word) || word.startsWith(target))) return true
        // Words of 5+ chars allow one edit, e.g. "netflx" vs "netflix".
        if (word.length >= 5 && target.length >= 5 && editDistance(word, target) <= 1) return true
        if (word.length >= 7 && target.length >= 7 && editDistance(word, target) <= 2) return true
        return false
    }

    private fun editDistance(a: String, b: String): Int {
        // A length gap over 2 already means more than 2 edits, so 3 is returned without the table;
        // 3 fails both thresholds in similar().
        if (abs(a.length - b.length) > 2) return 3
        // Levenshtein distance using two rolling rows: prev[j] is the distance between the first
        // i-1 chars of a and the first j chars of b.
        var prev = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val cur = IntArray(b.length + 1)
            cur[0] = i
            for (j in 1..b.length) {
                val c = if (a[i - 1] == b[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + c)
            }
            prev = cur
        }
        return prev[b.length]
    }

    /**
     * Find the product(s) a message refers to. Each product is scored by how many
     * of its distinctive words the message matches; unmatched product words lower
     * the score slightly, so the closest name wins. With no match at all, falls
     * back to the single product sharing a longer name word with the message.
     */
    fun find(message: String, products: List<Product>): List<Product> {
        // Drops price/filler words, generic words and pure numbers, so "netflix 1 month price"
        // leaves only ["netflix"].
        val msgToks = tokens(message).filter {
            it !in PRICE_ONLY && it !in GENERIC && it.any(Char::isLetter)
        }
        if (msgToks.isEmpty()) return emptyList()

        val scored = products.mapNotNull { p ->
            val sig = significant(p)
            val matched = sig.count { w -> msgToks.any { similar(it, w) } }
            // Each matched distinctive word is worth 1000, minus 1 for each unmatched one. For the
            // message "netflix", {netflix} scores 1000 and {netflix, family, sharing} scores 998,
            // so the closer name wins. More matches always outrank fewer unless a product has
            // 1000+ distinctive words.
            if (matched == 0) null else Pair(p, matched * 1000 - (sig.size - matched))
        }

        if (scored.isEmpty()) {
            // Product name words of 4+ chars with a letter (and not generic durations).
            val notProduct = setOf(
                "month", "months", "monthly", "year", "years", "yearly",
                "day", "days", "week", "weeks", "package", "account", "subscription"
            )
            // This fallback uses exact token equality, with no fuzziness, against all message
            // tokens except price/filler words. An ambiguous hit of two or more products returns
            // nothing.
            val longMsg = tokens(message).filter { it !in PRICE_ONLY }
            val loose = products.filter { p ->
                tokens(p.name).any {
                    it.length >= 4 && it.any(Char::isLetter) && it !in notProduct && it in longMsg
                }
            }
            return if (loose.size == 1) loose else emptyList()
        }

        // Prefer products with a site id: drop ones without it whose distinctive
        // name is covered by a matching site product.
        val withSite = scored.filter { it.first.siteId.isNotBlank() }
        // When any scored product has a site id, site-less ones are kept only if some site product
        // does not already cover their name.
        val filtered = if (withSite.isNotEmpty()) {
            scored.filter { (p, _) ->
                p.siteId.isNotBlank() || !coveredBySibling(p, withSite.map { it.first })
            }
        } else scored

        // filtered cannot be empty here: it keeps every site product, or else all of scored, which
        // is non-empty.
        val top = filtered.maxOf { it.second }
        val best = filtered.filter { it.second == top }.map { it.first }
        // Same guard again among the top-scored products.
        val pool = best.filter { it.siteId.isNotBlank() }
        // When no tied product has a site id, pool is empty, coveredBySibling is always false, and
        // all ties are returned.
        return best.filter { it.siteId.isNotBlank() || !coveredBySibling(it, pool) }
    }

    /**
     * True when [p] has no site id and all distinctive words of its name (keywords
     * ignored) are among the distinctive words of one of [sites].
     */
    private fun coveredBySibling(p: Product, sites: List<Product>): Boolean {
        if (p.siteId.isNotBlank()) return false
        // Keywords are cleared so only the product's own name words count; a name with no
        // distinctive words is never treated as covered.
        val sig = significant(p.copy(keywords = emptyList()))
        if (sig.isEmpty()) return false
        return sites.any { s -> sig.all { it in significant(s) } }
    }

    /** True when the message contains a price word. */
    fun hasPriceWord(message: String): Boolean = tokens(message).any {
        // Adds "cost" and "charges" to the price words used in PRICE_ONLY.
        it in setOf("price", "prices", "rate", "rates", "qeemat", "qimat", "kitne", "kitna", "kitnay", "cost", "charges")
    }

    /**
     * True when every word of [message] is a number, a price/filler word, or
     * (fuzzily) a word of one of the [found] products.
     */
    fun directQuote(message: String, found: List<Product>): Boolean {
        // Includes every name token, even generic ones, plus the distinctive words and keywords.
        val known = found.flatMap { tokens(it.name) + significant(it) }.toSet()
        val filler = setOf("cost", "charges", "kia", "chahiye", "available", "availability", "bataein")
        // A message with no tokens yields true, since all() on an empty list is true.
        return tokens(message).all { tok ->
            tok.all(Char::isDigit) || tok in GENERIC || tok in PRICE_ONLY || tok in filler ||
                known.any { similar(tok, it) }
        }
    }

    /** Render a single product's price card. */
    fun line(p: Product): String {
        // Site products show only the part of the name before '|'.
        val name = if (p.siteId.isNotBlank()) p.name.substringBefore('|').trim().ifBlank { p.name.trim() } else p.name.trim()
        // Collapsing whitespace lets labels that differ only in spacing collapse under distinct().
        fun norm(s: String) = s.trim().replace(Regex("\\s+"), " ")

        // Variants with a blank price are dropped and duplicates removed. Lines sort by duration
        // in days; labels with no duration get Int.MAX_VALUE and go last.
        val opts = p.variants
            .map { PriceOption(norm(it.label), it.price.trim()) }
            .filter { it.price.isNotBlank() }
            .distinct()
            .sortedBy { durationDays(it.label) }

        // Group by the label with its duration removed (e.g. the plan/screen part).
        val buckets = opts.groupBy { o ->
            val match = durationPattern.find(o.label)
            // "Family 1 Month" gets key "Family"; a label that is only "1 Month", or has no
            // duration, gets the blank key.
            if (match == null) "" else o.label.removeRange(match.range).trim(' ', ',', '-', '–')
        }
        // Grouped layout is used only with 2+ groups, no blank key (so every label has both a
        // duration and another part), and some group with 2+ lines. That also guarantees the
        // find(...)!! below has a match.
        if (buckets.size > 1 && buckets.keys.none { it.isBlank() } && buckets.values.any { it.size > 1 }) {
            return buildString {
                append("*" + name + "*")
                buckets.forEach { (group, options) ->
                    append("\n\n*" + group + "*")
                    // Prints just the duration text under its group, e.g. "1 Month – 500".
                    options.forEach { append("\n" + durationPattern.find(it.label)!!.value + " – " + it.price) }
                }
            }
        }

        return buildString {
            append("*" + name + "*")
            // Flat layout otherwise. With no priced variants, the product's own price goes on the
            // name line, or just the name is shown.
            if (opts.isNotEmpty()) opts.forEach { append("\n" + it.label + " – " + it.price) }
            else if (p.price.isNotBlank()) append(" – " + p.price.trim())
        }
    }

    /**
     * The trailing \b accepts "6 months", "6-month" and "6month", but not a unit glued to more
     * letters.
     */
    private val durationPattern =
        Regex("\\d+\\s*[- ]?\\s*(?:months?|mahina|mahine|years?|saal|weeks?|days?|din)\\b", RegexOption.IGNORE_CASE)

    /** Length in days of the first duration in [label]; Int.MAX_VALUE when there is none. */
    internal fun durationDays(label: String): Int {
        // No trailing \b here, so "1 monthly" still reads as month. "6 months" is 180, "1 Year" is
        // 365 and "2 weeks" is 14.
        val match = Regex("(\\d+)\\s*[- ]?\\s*(month|mahina|mahine|year|saal|week|day|din)", RegexOption.IGNORE_CASE)
            .find(label) ?: return Int.MAX_VALUE
        // A digit run too long for Int is treated as no duration.
        val number = match.groupValues[1].toIntOrNull() ?: return Int.MAX_VALUE
        val multiplier = when (match.groupValues[2].lowercase()) {
            "month", "mahina", "mahine" -> 30; "year", "saal" -> 365; "week" -> 7; else -> 1
        }
        // Long multiplication avoids overflow. A capped result equals Int.MAX_VALUE, which callers
        // read as no duration.
        return (number.toLong() * multiplier).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * The variant lines a price question is about, by the duration the customer
     * said (number words like "ek" / "one" and "monthly" / "yearly" normalized;
     * "year" → the 1-year line). Empty when the message names no duration.
     */
    fun pickVariants(p: Product, message: String): List<PriceOption> {
        val msgToks = tokens(message)
        // "do" is rewritten only before a duration word because it is also a filler word.
        // "monthly" becomes "1 month", so it matches 30-day lines.
        val normalized = message
            .lowercase()
            .replace(Regex("\\b(ek|aik|one)\\b"), "1")
            .replace(Regex("\\b(do|two)\\s+(?=month|mahin|saal|year|week|day|din)"), "2 ")
            .replace(Regex("\\b(teen|three)\\b"), "3")
            .replace(Regex("\\b(chhe|chay|six)\\b"), "6")
            .replace(Regex("\\bmonthly\\b"), "1 month")
            .replace(Regex("\\byearly\\b"), "1 year")
        val wantDays = durationDays(normalized)
        if (wantDays == Int.MAX_VALUE) return emptyList()
        val opts = p.variants.filter { v ->
            if (v.price.isBlank()) false
            else {
                val vd = durationDays(v.label)
                // 360 and 365 count as equal, so "12 months" matches a "1 Year" line and the
                // reverse.
                vd == wantDays || (wantDays == 360 && vd == 365) || (wantDays == 365 && vd == 360)
            }
        }
        if (opts.size <= 1) return opts
        // Several variants share the duration: a non-duration label word the
        // customer also used pins the line.
        val specific = opts.filter { o ->
            tokens(o.label).any {
                // Uses the raw message tokens: for "family 1 month", a "Family 1 Month" line is
                // chosen over "Single 1 Month".
                it.any(Char::isLetter) && it !in GENERIC_DURATION && it in msgToks
            }
        }
        // If no label word pins a line, every variant with that duration is returned.
        return specific.ifEmpty { opts }
    }

    /** Card with just the product name and the given variant lines. */
    fun variantLine(p: Product, options: List<PriceOption>): String {
        val name = if (p.siteId.isNotBlank()) p.name.substringBefore('|').trim().ifBlank { p.name.trim() } else p.name.trim()
        // Options are printed in the given order without dedupe or sorting; an empty list leaves
        // the name followed by a bare newline.
        return "*" + name + "*\n" + options.joinToString("\n") { it.label.trim() + " – " + it.price.trim() }
    }

    private val GENERIC_DURATION = setOf(
        "month", "months", "mahina", "mahine", "year", "years", "saal",
        "day", "days", "din", "week", "weeks"
    )

    /** Render a list of products with plain-text header/footer; empty parts are left out. */
    fun renderList(products: List<Product>, header: String, footer: String): String {
        // Products are separated by blank lines, and a blank header, footer or product part is
        // left out.
        val lines = products.joinToString("\n\n") { line(it) }
        return listOf(header.trim(), lines, footer.trim())
            .filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /** Price words and filler words, ignored when matching a customer question to a product. */
    private val PRICE_ONLY = setOf(
        "price", "prices", "rate", "rates", "qeemat", "qimat", "kitne", "kitnay",
        "kitna", "ka", "ki", "ke", "kya", "hai", "hain", "batao", "btao", "bata",
        "bta", "dein", "do", "plz", "pls", "please", "sir", "bhai", "g", "ji",
        "aap", "ap", "what", "is", "the", "your", "how", "much", "tell", "me",
        "send", "bhejo", "bhejein"
    )

    /**
     * True if a price question is a short follow-up ("iski kya price hai" / "aur
     * 6 month ka?") that names no product: it has a price or duration word, and
     * every token is a number, a price/filler word, a duration word or a
     * continuation word.
     */
    fun isPriceFollowUp(message: String): Boolean {
        val continuation = setOf("aur", "or", "iski", "iska", "uski", "uska",
            "wali", "wala", "wale", "cost", "charges", "kia")
        val toks = tokens(message)
        if (toks.isEmpty()) return false
        // Requires a price word or a duration word, so "aur kya" alone is not a follow-up.
        if (!hasPriceWord(message) && toks.none { it in GENERIC_DURATION }) return false
        // Any other token, such as a product name word, makes it not a follow-up. "aur 6 month
        // ka?" passes, and "6 month netflix" does not.
        return toks.all { tok ->
            tok.all(Char::isDigit) || tok in PRICE_ONLY || tok in continuation ||
                tok in GENERIC_DURATION
        }
    }
}
