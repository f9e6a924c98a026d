package com.dorrotra.sellerassistant

import java.util.Calendar
import java.util.TimeZone

/** Pure ledger / statistics logic. */
object Ledger {

    val PAY_METHODS = listOf("Easypaisa", "JazzCash", "Bank Transfer", "SadaPay", "Cash", "Other")
    val EXPENSE_CATS = listOf(
        "Internet", "Hosting", "AI Tools", "Stock Purchase", "Ads / Marketing",
        "Software / Apps", "Mobile / Calls", "Other"
    )
    val DURATIONS = listOf(0, 1, 3, 6, 12)

    /** Statuses that mean the customer has NOT paid (excluded from income). */
    val UNPAID_WEB_STATUSES = setOf(
        "cancelled", "refunded", "failed", "pending", "on-hold",
        "checkout-draft", "draft", "trash"
    )

    @Volatile
    var notIncomeStatuses: Set<String> = UNPAID_WEB_STATUSES

    /* ---------- money helpers ---------- */

    fun parseRs(text: String): Long? =
        Regex("\\d[\\d,]*").find(text)?.value?.replace(",", "")?.toLongOrNull()

    fun formatRs(v: Long): String {
        // Grouping in threes from the right: 1234567 reversed is "7654321", chunked
        // "765","432","1", joined and reversed back gives "1,234,567".
        val s = kotlin.math.abs(v).toString().reversed().chunked(3).joinToString(",").reversed()
        return (if (v < 0) "-Rs " else "Rs ") + s
    }

    /** Normalize a phone number for a wa.me deep link (digits only, Pakistan default). */
    fun waNumber(phone: String): String {
        var n = phone.filter { it.isDigit() }
        if (n.startsWith("00")) n = n.drop(2)
        // A local 11-digit number such as 03001234567 becomes 923001234567; a bare 3001234567 gets
        // the same result on the next line.
        if (n.startsWith("0") && n.length == 11) n = "92" + n.drop(1)
        if (n.length == 10 && n.startsWith("3")) n = "92$n"
        return n
    }

    /** True when two phone numbers point at the same person (last-10-digit match). */
    fun samePhone(a: String, b: String): Boolean {
        val da = a.filter { it.isDigit() }.takeLast(10)
        val db = b.filter { it.isDigit() }.takeLast(10)
        // At least 7 digits are required, so empty or very short numbers never match each other.
        return da.length >= 7 && da == db
    }

    /** Midnight UTC of the local calendar day containing [now]. */
    fun utcDay(now: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val local = Calendar.getInstance(zone).apply { timeInMillis = now }
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // clear() zeroes the hour, minute, second and millisecond fields, so only the date
            // carries over from the local calendar.
            clear()
            set(
                local.get(Calendar.YEAR),
                local.get(Calendar.MONTH),
                local.get(Calendar.DAY_OF_MONTH)
            )
        }.timeInMillis
    }

    /** [day] (a UTC-midnight date) kept, but with [now]'s wall-clock time inserted.
     *  [day] == 0 → [now] unchanged. */
    fun atTimeOfDay(day: Long, now: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        if (day == 0L) return now
        val local = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = day
        }
        // Only the date fields are overwritten, so the hour and minute of [now] in [zone] are
        // kept.
        return Calendar.getInstance(zone).apply { timeInMillis = now }.apply {
            set(
                local.get(Calendar.YEAR),
                local.get(Calendar.MONTH),
                local.get(Calendar.DAY_OF_MONTH)
            )
        }.timeInMillis
    }

    /** Add whole months to a timestamp (handles month overflow). */
    fun addMonths(start: Long, months: Int): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = start
        // Calendar.add clamps to the month's last day, so Jan 31 plus one month gives Feb 28 or
        // 29.
        c.add(Calendar.MONTH, months)
        return c.timeInMillis
    }

    /* ---------- date range helpers ---------- */

    fun range(period: Period, now: Long): Pair<Long, Long> {
        val c = Calendar.getInstance()
        c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return when (period) {
            // Every range is end-exclusive (callers use `until`), so Long.MAX_VALUE acts as "no
            // upper bound" for the open periods.
            Period.TODAY -> c.timeInMillis to Long.MAX_VALUE
            Period.WEEK -> {
                c.add(Calendar.DAY_OF_YEAR, -6) // last 7 days incl today
                c.timeInMillis to Long.MAX_VALUE
            }
            Period.MONTH -> {
                c.set(Calendar.DAY_OF_MONTH, 1)
                c.timeInMillis to Long.MAX_VALUE
            }
            Period.LAST_MONTH -> {
                // Day 1 is set before stepping back, so end is this month's first midnight and
                // start is the previous month's first midnight.
                c.set(Calendar.DAY_OF_MONTH, 1)
                val end = c.timeInMillis
                c.add(Calendar.MONTH, -1)
                c.timeInMillis to end
            }
        }
    }

    /* ---------- summary ---------- */

    fun isPaidWebStatus(status: String): Boolean {
        // Strip the "wc-" slug prefix before matching against the unpaid set.
        val s = status.lowercase().removePrefix("wc-")
        // Reads notIncomeStatuses on every call, so a replacement set takes effect for the next
        // summary; @Volatile makes that write visible across threads.
        return s !in notIncomeStatuses
    }

    /** The web orders that count as money received. */
    fun paidWeb(webOrders: List<Sale>): List<Sale> =
        webOrders.filter { isPaidWebStatus(it.status) }

    fun summary(
        sales: List<Sale>,
        expenses: List<Expense>,
        period: Period,
        now: Long,
        webOrders: List<Sale> = emptyList()
    ): Summary {
        val (start, end) = range(period, now)
        val s = (sales + paidWeb(webOrders)).filter { it.time in start until end }
        val e = expenses.filter { it.time in start until end }
        val revenue = s.sumOf { it.amount }
        val cost = s.sumOf { it.cost }
        val expenseTotal = e.sumOf { it.amount }
        val top = s.groupBy { it.product }
            .map { it.key to it.value.sumOf { x -> x.amount } }
            .sortedByDescending { it.second }
            .take(5)
        return Summary(
            revenue, cost, expenseTotal, s.size, top,
            e.groupBy { it.category }
                .map { it.key to it.value.sumOf { x -> x.amount } }
                .sortedByDescending { it.second }
        )
    }

    /* ---------- monthly pages (swipeable) ---------- */

    /** "YYYY-MM" zero-padded month key for a timestamp. */
    fun monthKey(time: Long): String {
        val c = Calendar.getInstance()
        c.timeInMillis = time
        // Zero padding keeps plain string sorting chronological, e.g. "2024-09" before "2024-10".
        return "%04d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    /** Parse "YYYY-MM" into its calendar month (local time). */
    fun monthRange(key: String): Pair<Long, Long> {
        // Throws unless [key] is two dash-separated integers, as produced by monthKey.
        val (y, m) = key.split("-").map { it.toInt() }
        val c = Calendar.getInstance()
        // clear() resets the time fields, so start is local midnight on day 1.
        c.clear()
        c.set(y, m - 1, 1)
        val start = c.timeInMillis
        c.add(Calendar.MONTH, 1)
        return start to c.timeInMillis
    }

    /** All months that have data, plus the current month, oldest first — the page set. */
    fun monthKeys(sales: List<Sale>, expenses: List<Expense>, now: Long): List<String> {
        return (sales.map { monthKey(it.time) } +
            expenses.map { monthKey(it.time) } +
            monthKey(now)).distinct().sorted()
    }

    /** Summary scoped to one calendar month (end-exclusive). */
    fun monthSummary(sales: List<Sale>, expenses: List<Expense>, key: String, webOrders: List<Sale> = emptyList()): Summary {
        val (start, end) = monthRange(key)
        val s = (sales + paidWeb(webOrders)).filter { it.time in start until end }
        val e = expenses.filter { it.time in start until end }
        val revenue = s.sumOf { it.amount }
        val cost = s.sumOf { it.cost }
        val expenseTotal = e.sumOf { it.amount }
        return Summary(
            revenue, cost, expenseTotal, s.size,
            s.groupBy { it.product }.map { it.key to it.value.sumOf { x -> x.amount } }
                .sortedByDescending { it.second }.take(5),
            e.groupBy { it.category }.map { it.key to it.value.sumOf { x -> x.amount } }
                .sortedByDescending { it.second }
        )
    }

    /**
     * Daily revenue (index 0 = day 1) for the calendar month in [key]. Each
     * sale counts once, on the day of its own timestamp.
     */
    fun dailyRevenue(sales: List<Sale>, key: String): LongArray {
        val (start, end) = monthRange(key)
        val days = Calendar.getInstance()
            .apply { timeInMillis = start }
            .getActualMaximum(Calendar.DAY_OF_MONTH)
        val out = LongArray(days)
        val c = Calendar.getInstance()
        sales.filter { it.time in start until end }.forEach {
            c.timeInMillis = it.time
            out[c.get(Calendar.DAY_OF_MONTH) - 1] += it.amount
        }
        return out
    }

    /* ---------- renewals ---------- */

    /**
     * Latest periods per customer+product whose end date lies between
     * 3 days ago and [days] from [now], soonest first. Only the newest
     * period per customer+product counts, so a renewed order stops
     * showing once its new end date is stored.
     */
    fun renewalsDue(sales: List<Sale>, now: Long, days: Int = 7): List<Sale> {
        // 86,400,000 ms. Fixed-length days, so the window can be off by an hour across a DST
        // change.
        val dayMs = 24L * 60 * 60 * 1000
        return sales
            .filter { it.endDate > 0 }
            .groupBy {
                // The customer part is keyed as in customers(), so customers without a phone stay
                // apart by email or name.
                val digits = it.phone.filter(Char::isDigit).takeLast(10)
                when {
                    digits.length >= 7 -> "p:$digits"
                    it.email.isNotBlank() -> "e:${it.email.trim().lowercase()}"
                    else -> "n:${it.name.trim().lowercase()}"
                } + "|" + it.product.lowercase()
            }
            .map { (_, perOrder) -> perOrder.maxBy { it.endDate } }
            .filter { it.endDate >= now - 3 * dayMs && it.endDate <= now + days * dayMs }
            .sortedBy { it.endDate }
    }

    /** Renewal WhatsApp text in English or Urdu (Roman). */
    fun reminderText(s: Sale, shop: String, lang: Lang, dateText: String): String = when (lang) {
        Lang.EN -> "Hello ${s.name}! Your *${s.product}* ends on $dateText. Reply to " +
            "renew. Thank you – $shop"
        Lang.UR -> "Assalam o Alaikum ${s.name.ifBlank { "" }}! Aapka *${s.product}* " +
            "$dateText ko khatam ho raha hai. Renew karne ke liye reply karein. " +
            "Shukriya – $shop"
    }.replace(" {2,}".toRegex(), " ").replace(" !", "!")

    /* ---------- customers ---------- */

    data class CustomerSummary(
        val name: String,
        val phone: String,
        val email: String,
        val orders: Int,
        val total: Long,
        val last: Sale
    )

    /**
     * Every distinct customer, newest activity first. The key is the last
     * 10 phone digits when the number is usable (≥7), otherwise the email,
     * otherwise the lowercased name — so web orders without a phone still
     * group, and local numberless entries don't all collapse into one
     * empty key. Name/phone/email display the most recent non-blank value.
     */
    fun customers(sales: List<Sale>): List<CustomerSummary> =
        sales.filter { it.phone.isNotBlank() || it.email.isNotBlank() || it.name.isNotBlank() }
            .groupBy {
                // Web orders without a phone fall through to the email key, and anything else
                // falls through to the lowercased name.
                val digits = it.phone.filter(Char::isDigit).takeLast(10)
                when {
                    digits.length >= 7 -> "p:$digits"
                    it.email.isNotBlank() -> "e:${it.email.trim().lowercase()}"
                    else -> "n:${it.name.trim().lowercase()}"
                }
            }
            .map { (_, rows) ->
                val newest = rows.maxBy { it.time }
                // Each field takes the newest non-blank value independently, so name and phone may
                // come from different rows.
                CustomerSummary(
                    name = rows.sortedByDescending { it.time }.firstOrNull { it.name.isNotBlank() }?.name ?: "",
                    phone = rows.sortedByDescending { it.time }.firstOrNull { it.phone.isNotBlank() }?.phone ?: "",
                    email = rows.sortedByDescending { it.time }.firstOrNull { it.email.isNotBlank() }?.email ?: "",
                    orders = rows.size,
                    total = rows.sumOf { it.amount },
                    last = newest
                )
            }
            .sortedByDescending { it.last.time }

    /** Filter customers by name or email (substring) or phone (digit overlap). */
    fun searchCustomers(list: List<CustomerSummary>, query: String): List<CustomerSummary> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return list
        val qd = q.filter(Char::isDigit)
        return list.filter {
            it.name.lowercase().contains(q) || it.email.lowercase().contains(q) ||
                (qd.length >= 3 && it.phone.filter(Char::isDigit).contains(qd))
        }
    }

    /** The customer's most recent order of [product] — the Renew target. */
    fun lastFor(product: String, sales: List<Sale>): Sale? =
        sales.filter { it.product.equals(product, ignoreCase = true) }
            .maxByOrNull { it.time }

}
