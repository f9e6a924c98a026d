/*
 * Holds the app's state as MutableStateFlows in one process-wide object, fills each flow from
 * SharedPreferences once in init, and writes it back on every save. Each save sets the flow value
 * first and then stores JSON with an asynchronous apply. Sales, expenses, budget, budget plan and
 * business saves also call CloudSync.schedule unless sync is false. init must run before any save,
 * mark or contact call, because prefs is lateinit. Stored JSON that fails to parse falls back to
 * that key's default instead of failing init.
 */
package com.dorrotra.sellerassistant

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Single holder for app state, backed by SharedPreferences. */
object Store {
    /**
     * Name of the preferences file; a different name would open a different, empty file.
     */
    private const val PREFS = "fds_seller"

    /**
     * Guards init so later calls do not reload preferences over state already changed in memory.
     */
    private var initialized = false
    /**
     * Any save, mark or contact write before init throws, because this is read without a check.
     */
    private lateinit var prefs: SharedPreferences

    val settings = MutableStateFlow(AppSettings())
    val rules = MutableStateFlow<List<KeywordRule>>(emptyList())
    val menu = MutableStateFlow(MenuConfig())
    val business = MutableStateFlow(BusinessInfo())
    /** Sales log. */
    val sales = MutableStateFlow<List<Sale>>(emptyList())
    /** Orders pulled from the website, kept apart from [sales]. */
    val webOrders = MutableStateFlow<List<Sale>>(emptyList())
    /**
     * Epoch millis of the last web pull, stored under web_last_pulled; stays 0 until saveWebOrders
     * records a pull.
     */
    val webLastPulled = MutableStateFlow(0L)
    /** Web order statuses NOT counted as income. */
    val webNotIncome = MutableStateFlow(Ledger.UNPAID_WEB_STATUSES)
    val expenses = MutableStateFlow<List<Expense>>(emptyList())
    val budget = MutableStateFlow<List<BudgetEntry>>(emptyList())
    val budgetPlan = MutableStateFlow(BudgetPlan())
    /**
     * init and setHomeMode turn any other value into "business".
     */
    val homeMode = MutableStateFlow("business")  // "business" | "salary"

    val log = MutableStateFlow<List<LogEntry>>(emptyList())
    val engineConnected = MutableStateFlow(false)
    val lastCheck = MutableStateFlow<Triple<Long, String, String>?>(null)

    /**
     * Guarded by the object's lock through the synchronized contact methods, and persisted as one
     * JSON object under "contacts".
     */
    private val contacts = HashMap<String, ContactMemory>()
    private val seen = LinkedHashMap<String, Long>()
    private val sentTimes = ArrayDeque<Long>()
    /**
     * saveContacts enforces this cap by evicting the entries with the oldest lastSeen.
     */
    private const val MAX_CONTACTS = 2000

    /**
     * 7 days × 86,400,000 ms = 604,800,000 ms.
     */
    private const val LOG_KEEP_MS = 7 * 24 * 60 * 60 * 1000L  // keep logs ~7 days

    @Synchronized
    fun init(ctx: Context) {
        if (initialized) return
        // Uses applicationContext so the object does not keep the caller's Activity alive.
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Settings load first because the menu fallback below reads settings.value.language.
        settings.value = prefs.getString("settings", null)?.let {
            runCatching { AppSettings.fromJson(JSONObject(it)) }.getOrNull()
        } ?: AppSettings()
        rules.value = prefs.getString("rules", null)?.let {
            runCatching {
                val a = JSONArray(it); (0 until a.length()).map { i -> KeywordRule.fromJson(a.getJSONObject(i)) }
            }.getOrDefault(emptyList())
        } ?: emptyList()
        // Without a stored menu, fall back to the language template if a language is chosen.
        menu.value = prefs.getString("menu", null)?.let {
            runCatching { MenuConfig.fromJson(JSONObject(it)) }.getOrNull()
        } ?: settings.value.language?.let { Templates.menu(it) } ?: MenuConfig()
        business.value = prefs.getString("business", null)?.let {
            runCatching { BusinessInfo.fromJson(JSONObject(it)) }.getOrNull()
        } ?: BusinessInfo()
        sales.value = prefs.getString("sales", null)?.let {
            runCatching {
                val a = JSONArray(it); (0 until a.length()).map { i -> Sale.fromJson(a.getJSONObject(i)) }
            }.getOrNull()
        } ?: emptyList()
        webOrders.value = prefs.getString("web_orders", null)?.let {
            runCatching {
                val a = JSONArray(it); (0 until a.length()).map { i -> Sale.fromJson(a.getJSONObject(i)) }
            }.getOrNull()
        } ?: emptyList()
        webLastPulled.value = prefs.getLong("web_last_pulled", 0L)

        // With no stored set, Ledger and webNotIncome keep their current values; toSet copies the
        // set so later changes never touch the instance SharedPreferences returned.
        prefs.getStringSet("web_not_income", null)?.let {
            val s = it.toSet(); Ledger.notIncomeStatuses = s; webNotIncome.value = s
        }

        expenses.value = prefs.getString("expenses", null)?.let {
            runCatching {
                val a = JSONArray(it)
                (0 until a.length()).map { i -> Expense.fromJson(a.getJSONObject(i)) }
            }.getOrNull()
        } ?: emptyList()
        budget.value = prefs.getString("budget", null)?.let {
            runCatching {
                val a = JSONArray(it)
                (0 until a.length()).map { i -> BudgetEntry.fromJson(a.getJSONObject(i)) }
            }.getOrNull()
        } ?: emptyList()
        budgetPlan.value = prefs.getString("budget_plan", null)?.let {
            runCatching { BudgetPlan.fromJson(JSONObject(it)) }.getOrNull()
        } ?: BudgetPlan()
        // A missing key yields "business", and so does any value other than "salary".
        homeMode.value = prefs.getString("home_mode", "business")
            .let { if (it == "salary") "salary" else "business" }

        val now = System.currentTimeMillis()
        // Entries aged 7 days or more are dropped in memory only; the stored log is rewritten at
        // the next addLog.
        log.value = (prefs.getString("log", null)?.let {
            runCatching {
                val a = JSONArray(it)
                (0 until a.length()).map { i -> LogEntry.fromJson(a.getJSONObject(i)) }
            }.getOrNull()
        } ?: emptyList()).filter { now - it.time < LOG_KEEP_MS }
        prefs.getString("contacts", null)?.let {
            // If one entry fails to parse, the entries read before it stay in the map and the rest
            // are skipped.
            runCatching { val o = JSONObject(it); for (k in o.keys()) contacts[k] = ContactMemory.fromJson(o.getJSONObject(k)) }
        }
        initialized = true
    }

    /**
     * The change lambda gets the current settings and must return the next value, usually through
     * copy; that value is published and then stored.
     */
    fun updateSettings(change: (AppSettings) -> AppSettings) {
        val next = change(settings.value)
        settings.value = next
        prefs.edit().putString("settings", next.toJson().toString()).apply()
    }

    fun saveRules(list: List<KeywordRule>) {
        rules.value = list
        prefs.edit().putString("rules", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    fun saveMenu(m: MenuConfig) {
        menu.value = m
        prefs.edit().putString("menu", m.toJson().toString()).apply()
    }

    /**
     * Pass sync = false to store locally without calling CloudSync.schedule.
     */
    fun saveSales(list: List<Sale>, sync: Boolean = true) {
        sales.value = list
        prefs.edit().putString("sales", JSONArray(list.map { it.toJson() }).toString()).apply()
        if (sync) CloudSync.schedule()
    }

    /** Cache website-pulled orders + record WHEN they were pulled. */
    fun saveWebOrders(list: List<Sale>, pulledAt: Long = System.currentTimeMillis()) {
        // Orders and pull time go into one editor, so both keys are applied together; cloud sync
        // is never scheduled here.
        webOrders.value = list
        webLastPulled.value = pulledAt
        prefs.edit()
            .putString("web_orders", JSONArray(list.map { it.toJson() }).toString())
            .putLong("web_last_pulled", pulledAt)
            .apply()
    }

    /**
     * Sets whether the given web order status counts as income.
     */
    fun setWebIncome(status: String, counts: Boolean) {
        // Lowercased, so "Paid" and "paid" share one entry. counts = true removes the status from
        // the not-income set, and false adds it: setWebIncome("Cancelled", false) adds
        // "cancelled".
        val s = status.lowercase()
        val next = if (counts) webNotIncome.value - s else webNotIncome.value + s
        // Ledger is updated before the flow, so collectors of webNotIncome see Ledger already
        // using the new set.
        Ledger.notIncomeStatuses = next
        webNotIncome.value = next
        prefs.edit().putStringSet("web_not_income", next).apply()
    }

    fun saveExpenses(list: List<Expense>, sync: Boolean = true) {
        expenses.value = list
        prefs.edit().putString("expenses", JSONArray(list.map { it.toJson() }).toString()).apply()
        if (sync) CloudSync.schedule()
    }

    fun saveBudget(list: List<BudgetEntry>, sync: Boolean = true) {
        budget.value = list
        prefs.edit().putString("budget", JSONArray(list.map { it.toJson() }).toString()).apply()
        if (sync) CloudSync.schedule()
    }

    /** Per-key string marker stored in preferences. */
    fun mark(key: String): String = prefs.getString("mark_$key", "") ?: ""
    fun setMark(key: String, value: String) {
        prefs.edit().putString("mark_$key", value).apply()
    }

    fun setHomeMode(mode: String) {
        val v = if (mode == "salary") "salary" else "business"
        homeMode.value = v
        prefs.edit().putString("home_mode", v).apply()
    }

    fun saveBudgetPlan(p: BudgetPlan, sync: Boolean = true) {
        budgetPlan.value = p
        prefs.edit().putString("budget_plan", p.toJson().toString()).apply()
        if (sync) CloudSync.schedule()
    }

    /**
     * Replaces the website products in the business info. Persisted locally
     * but NOT cloud-scheduled.
     */
    @Synchronized
    fun saveWebsiteProducts(products: List<Product>) {
        // The read of business.value and the write in saveBusiness happen under the same lock, so
        // another synchronized save cannot slip between them.
        val b = business.value
        saveBusiness(b.copy(products = WebCatalog.replace(b.products, products)), sync = false)
    }

    @Synchronized
    fun saveBusiness(b: BusinessInfo, sync: Boolean = true) {
        business.value = b
        prefs.edit().putString("business", b.toJson().toString()).apply()
        if (sync) CloudSync.schedule()
    }

    /** First-time language choice: sets the language, fills blank texts from the
     *  language templates and seeds rules and menu when they are empty. */
    fun chooseFirstLanguage(lang: Lang) {
        // Only blank texts take template values, so texts the user already wrote are kept.
        updateSettings {
            it.copy(
                language = lang,
                welcomeText = it.welcomeText.ifBlank { Templates.welcome(lang) },
                defaultText = it.defaultText.ifBlank { Templates.default(lang) },
                closedText = it.closedText.ifBlank { Templates.closed(lang) }
            )
        }
        // Rules and menu are seeded only when they are empty; existing ones stay.
        if (rules.value.isEmpty()) saveRules(Templates.rules(lang))
        if (menu.value.items.isEmpty()) saveMenu(Templates.menu(lang))
    }

    @Synchronized fun contact(key: String): ContactMemory? = contacts[key]

    @Synchronized
    fun touchContact(key: String, now: Long) {
        val existing = contacts[key]
        // The first sighting sets firstSeen and lastSeen to now; later calls move only lastSeen.
        // The whole map is rewritten on every touch.
        contacts[key] = existing?.copy(lastSeen = now) ?: ContactMemory(lastSeen = now, firstSeen = now)
        saveContacts()
    }

    /** New-vs-repeat: number of customers first seen since the given moment. */
    @Synchronized
    fun newContactsSince(time: Long): Int = contacts.values.count { it.firstSeen >= time }

    private fun saveContacts() {
        // Keep the map bounded so SharedPreferences never grows forever.
        if (contacts.size > MAX_CONTACTS) {
            // With 2,003 contacts, the 3 with the oldest lastSeen are dropped, bringing the map
            // back to 2,000.
            val drop = contacts.entries.sortedBy { it.value.lastSeen }
                .take(contacts.size - MAX_CONTACTS)
            for (e in drop) contacts.remove(e.key)
        }
        val o = JSONObject()
        for ((k, v) in contacts) o.put(k, v.toJson())
        prefs.edit().putString("contacts", o.toString()).apply()
    }

    // --- Logs (auto-pruned to ~7 days) ---

    @Synchronized
    fun addLog(entry: LogEntry) {
        val now = System.currentTimeMillis()
        // The new entry goes first, so the log stays newest-first. Entries aged 7 days or more are
        // dropped, then at most 200 are kept.
        val next = (listOf(entry) + log.value)
            .filter { now - it.time < LOG_KEEP_MS }
            .take(200)
        log.value = next
        prefs.edit().putString("log", JSONArray(next.map { it.toJson() }).toString()).apply()
    }

    /** Privacy wipe: clears all stored preferences and resets most in-memory state. */
    @Synchronized
    fun deleteAll() {
        // The language is read before settings are reset, so it can be restored below.
        val lang = settings.value.language
        contacts.clear(); seen.clear(); sentTimes.clear()
        business.value = BusinessInfo()
        sales.value = emptyList(); webOrders.value = emptyList()
        webLastPulled.value = 0L
        expenses.value = emptyList()
        // The clear is applied asynchronously; the writes that chooseFirstLanguage makes
        // afterwards land on the emptied file.
        prefs.edit().clear().apply()
        settings.value = AppSettings(); rules.value = emptyList(); menu.value = MenuConfig()
        log.value = emptyList()
        // When a language had been chosen, templates are seeded again and onboarded is set to
        // true, so the language choice and onboarded flag survive the wipe.
        if (lang != null) { chooseFirstLanguage(lang); updateSettings { it.copy(onboarded = true) } }
    }
}
