/*
 * Keeps the shop's local data in step with a remote JSON service over HTTP. It pushes a full
 * snapshot of sales, expenses, budget, manual products and business settings, and pulls website
 * orders, website products and queued inbox rows. It also handles exports, uploads, computer
 * pairing and account recovery. Every call goes through request, which targets the configured
 * cloud URL (or DEFAULT_URL) with an action parameter, and most calls first get a bearer token
 * from ensureToken. Handled inbox ids flow from takeInbox into inboxDone, are copied to sentDone
 * by snapshot, and are removed once pushNow succeeds; status and webStatus expose push and pull
 * progress to observers.
 */
package com.dorrotra.sellerassistant

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object CloudSync {
    const val DEFAULT_URL = "https://license.seller-cloud.example/seller/api.php"

    /**
     * Push progress; only pushNow writes it.
     */
    val status = MutableStateFlow(Status())
    /**
     * Pull and site-key progress; written by pullWeb and createSiteKey.
     */
    val webStatus = MutableStateFlow(Status())

    /**
     * A single thread, so scheduled pushes never overlap each other, though pushNow can still run
     * at the same time when called directly (pcCode, downloadExcel).
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * The last scheduled push, kept so the next schedule call can cancel it; read and written only
     * under the worker's lock.
     */
    private var pending: ScheduledFuture<*>? = null
    /**
     * Inbox ids included in the latest snapshot. On a 401 retry snapshot runs twice, so this holds
     * the ids of the request that was actually accepted.
     */
    private var sentDone: Set<String> = emptySet()
    /**
     * Written from the inbox pull and read by snapshot on another thread; pushNow removes only the
     * ids captured in sentDone, so ids added while a push is in flight are still sent next time.
     * Both writes hold CloudSync's lock.
     */
    @Volatile private var inboxDone: Set<String> = emptySet()

    // Locks the worker, not CloudSync: pullWeb holds CloudSync through its network call and then
    // waits for Store, while Store.saveBusiness calls this under Store's lock (a deadlock).
    fun schedule(delaySec: Long = 4): Unit = synchronized(worker) {
        // When sync is off nothing is scheduled, and an already pending push is left as it is.
        if (!Store.settings.value.cloudOn) return
        // cancel(false) lets a running push finish and drops only one that has not started, so a
        // burst of edits collapses into one push. For example, three saves one second apart with
        // the default delay give a single push four seconds after the last save.
        pending?.cancel(false)
        // The push result and any exception are discarded here; the outcome is visible only
        // through status.
        pending = worker.schedule({ runCatching { pushNow() } }, delaySec, TimeUnit.SECONDS)
    }

    /**
     * For example, a blank setting with action "push" gives DEFAULT_URL followed by "?a=push".
     * Actions such as "mfile&name=..." carry extra query parameters this way.
     */
    private fun url(action: String): String =
        (Store.settings.value.cloudUrl.ifBlank { DEFAULT_URL }) + "?a=" + action

    /**
     * Returns the HTTP code with the body, using the error stream for codes outside 200..299. A
     * missing stream yields an empty array, and I/O failures propagate to the caller.
     */
    private fun request(action: String, method: String, body: String?, token: String?): Pair<Int, ByteArray> {
        val conn = (URL(url(action)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Acme-Seller-Assistant")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is encoded as UTF-8, matching the declared charset.
                outputStream.use { it.write(body.toByteArray()) }
            }
        }
        // Reading responseCode sends the request and blocks until the headers arrive or a timeout
        // fires.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        return code to bytes
    }

    /**
     * Serialised on CloudSync's lock so only one register request runs at a time; a caller that
     * waited checks the stored token again first.
     */
    @Synchronized
    private fun ensureToken(): String {
        // A stored non-blank token is reused without any network call.
        Store.settings.value.cloudToken.takeIf { it.isNotBlank() }?.let { return it }
        val settings = Store.settings.value
        val body = JSONObject()
            .put("device", Build.MODEL ?: "")
            .put("shop", settings.shopName)
            .put("lang", settings.language?.name ?: "")
            .put("app", BuildInfo.VERSION)
            .toString()
        val (code, bytes) = request("register", "POST", body, null)
        // Callers catch this and turn it into their own error strings. A 200 reply without "token"
        // also throws, from getString.
        if (code != 200) throw IllegalStateException("register_$code")
        val token = JSONObject(bytes.toString(Charsets.UTF_8)).getString("token")
        // Persisted before returning so that later calls skip registration.
        Store.updateSettings { it.copy(cloudToken = token) }
        return token
    }

    /**
     * Besides building the payload, it sets sentDone, which tells pushNow which inbox ids this
     * snapshot confirmed to the server.
     */
    private fun snapshot(): String {
        sentDone = inboxDone
        val business = Store.business.value
        val bj = business.toJson()
        bj.remove("products") // the business block goes without products; only manual ones are sent below
        bj.put("budget_plan", Store.budgetPlan.value.toJson())
        return JSONObject()
            .put("shop", Store.settings.value.shopName)
            .put("sales", JSONArray(Store.sales.value.map { it.toJson() }))
            .put("expenses", JSONArray(Store.expenses.value.map { it.toJson() }))
            .put("budget", JSONArray(Store.budget.value.map { it.toJson() }))
            .put("products", JSONArray(WebCatalog.manual(business.products).map { it.toJson() }))
            .put("business", bj)
            .put("inbox_done", JSONArray(sentDone.toList()))
            .toString()
    }

    /**
     * Returns null on success, "off" when sync is disabled, and "http_<code>" for a non-200 reply.
     * Any exception leaves the initial "network" value in place. It does not hold CloudSync's
     * lock.
     */
    fun pushNow(): String? {
        if (!Store.settings.value.cloudOn) return "off"
        status.value = status.value.copy(busy = true)
        var error: String? = "network"
        try {
            var token = ensureToken()
            var (code, _) = request("push", "POST", snapshot(), token)
            // Only one retry is made; a second 401 ends as "http_401". The snapshot is rebuilt so
            // that sentDone matches the retried body.
            if (code == 401) { // token rejected: drop it and register once more
                Store.updateSettings { it.copy(cloudToken = "") }
                token = ensureToken()
                code = request("push", "POST", snapshot(), token).first
            }
            error = if (code == 200) null else "http_$code"
        } catch (_: Exception) {
        }
        val now = System.currentTimeMillis()
        // On failure lastOk keeps the previous success time; on success error becomes "".
        status.value = Status(busy = false, lastOk = if (error == null) now else status.value.lastOk, error = error ?: "")
        if (error == null) {
            Store.updateSettings { it.copy(cloudLastOk = now) }
            // Set difference: ids added after the snapshot stay queued, e.g. inboxDone {a,b,c}
            // minus sentDone {a,b} leaves {c}. CloudSync's lock, which pullWeb holds while takeInbox
            // adds ids, keeps an addition from being lost in between.
            synchronized(this) { inboxDone -= sentDone }
        }
        return error
    }

    /**
     * Exactly 43 characters drawn from letters, digits, underscore and hyphen; anything else is
     * rejected.
     */
    private val siteKeyRegex = Regex("[A-Za-z0-9_-]{43}")

    /**
     * Returns the key, or null. When sync is off it returns null without touching webStatus. Any
     * failure, including a key that fails the pattern check, sets "site_key_failed".
     */
    @Synchronized
    fun createSiteKey(): String? {
        if (!Store.settings.value.cloudOn) return null
        webStatus.value = webStatus.value.copy(busy = true, error = "")
        try {
            val (code, bytes) = request("site_key", "POST", "{}", ensureToken())
            if (code != 200) throw IllegalStateException("http_$code")
            val key = JSONObject(bytes.toString(Charsets.UTF_8)).getString("site_key")
            check(siteKeyRegex.matches(key))
            webStatus.value = webStatus.value.copy(busy = false)
            return key
        } catch (e: Exception) {
            webStatus.value = webStatus.value.copy(busy = false, error = "site_key_failed")
            return null
        }
    }

    /**
     * Returns null when the reply has no web_orders array, which pullWeb reports as
     * "server_update_required"; an empty array gives an empty list. A malformed element throws out
     * of the whole call.
     */
    private fun webOrdersFrom(o: JSONObject): List<Sale>? =
        o.optJSONArray("web_orders")?.let { arr ->
            (0 until arr.length()).map { WebOrder.fromJson(arr.getJSONObject(it)).toSale() }
        }

    /**
     * Same null contract as webOrdersFrom. Each item needs a non-blank id; missing variants give
     * an empty list, and a missing name, price or details gives "".
     */
    private fun webProductsFrom(o: JSONObject): List<Product>? =
        o.optJSONArray("web_products")?.let { arr ->
            (0 until arr.length()).map { i ->
                val item = arr.getJSONObject(i)
                val id = item.getString("id")
                require(id.isNotBlank())
                val variants = buildList {
                    item.optJSONArray("variants")?.let { vs ->
                        (0 until vs.length()).forEach { j ->
                            add(PriceOption.fromJson(vs.getJSONObject(j)))
                        }
                    }
                }
                WebCatalog.product(
                    id,
                    item.optString("name", ""),
                    item.optString("price", ""),
                    item.optString("details", ""),
                    variants,
                )
            }
        }

    /**
     * Holds CloudSync's lock across the request and the Store writes, so takeInbox's update of
     * inboxDone cannot interleave with pushNow's removal.
     */
    @Synchronized
    fun pullWeb(): String? {
        if (!Store.settings.value.cloudOn) return "off"
        webStatus.value = webStatus.value.copy(busy = true, error = "")
        val error = try {
            val (code, bytes) = request("pull", "GET", null, ensureToken())
            // A non-200 reply saves nothing and is reported as "http_<code>".
            if (code != 200) "http_$code"
            else {
                val o = JSONObject(bytes.toString(Charsets.UTF_8))
                val orders = webOrdersFrom(o)
                val webProducts = webProductsFrom(o)
                if (orders == null || webProducts == null) {
                    "server_update_required"
                } else if (Store.settings.value.cloudOn) {
                    Store.saveWebsiteProducts(webProducts)
                    Store.saveWebOrders(orders)
                    takeInbox(o)
                    null
                } else null
            }
        } catch (e: Exception) {
            "network"
        }
        // lastOk is taken from Store.webLastPulled, not from a clock read here.
        webStatus.value = webStatus.value.copy(
            busy = false,
            lastOk = Store.webLastPulled.value,
            error = error ?: "",
        )
        return error
    }

    // applies rows queued on the server: new sales and expenses by id, budget
    // upserts and deletes, and a budget plan.
    private fun takeInbox(o: JSONObject) {
        // A missing or empty inbox returns before anything changes, so schedule(1) is not reached
        // either.
        val inbox = o.optJSONArray("inbox") ?: return
        if (inbox.length() == 0) return
        // Existing lists are captured once; each new id is checked against both stored rows and
        // this batch. For example, two "sales" rows with id a, when a is already stored, add
        // nothing.
        val sales = Store.sales.value
        val expenses = Store.expenses.value
        val newSales = mutableListOf<Sale>()
        val newExpenses = mutableListOf<Expense>()
        val budget = Store.budget.value.associateBy { it.id }.toMutableMap()
        var budgetChanged = false
        // deletes are applied after the loop
        val budgetDeletes = mutableListOf<Pair<String, String>>() // (id, ref)
        var newPlan: Pair<String, JSONObject>? = null
        for (i in 0 until inbox.length()) {
            val row = inbox.optJSONObject(i) ?: continue
            val item = row.optJSONObject("item") ?: continue
            val id = item.optString("id", "")
            if (id.isBlank()) continue
            // A row that fails to parse is skipped and the rest still apply. Only budget_del and
            // budget_plan rows are recorded in doneIds below.
            try {
                when (row.optString("kind")) {
                    "sales" -> {
                        if (sales.none { it.id == id } && newSales.none { it.id == id }) newSales.add(Sale.fromJson(item))
                    }
                    "expenses" -> {
                        if (expenses.none { it.id == id } && newExpenses.none { it.id == id }) newExpenses.add(Expense.fromJson(item))
                    }
                    "budget" -> {
                        val entry = BudgetEntry.fromJson(item)
                        // An entry equal to the stored one does not flag a save.
                        if (budget[id] != entry) {
                            budget[id] = entry
                            budgetChanged = true
                        }
                    }
                    "budget_del" -> budgetDeletes.add(id to item.optString("ref", ""))
                    "budget_plan" -> newPlan = id to item
                    else -> {}
                }
            } catch (_: Throwable) {
            }
        }
        // a delete drops the entry named by its ref; both ids are confirmed as handled
        val doneIds = mutableSetOf<String>()
        for ((id, ref) in budgetDeletes) {
            // For example, a row with id d1 and ref b7 removes b7 if present, and both d1 and b7
            // are confirmed even when b7 was absent.
            if (ref.isNotBlank() && budget.remove(ref) != null) budgetChanged = true
            doneIds.add(id)
            if (ref.isNotBlank()) doneIds.add(ref)
        }
        newPlan?.let { (id, item) ->
            item.optJSONObject("plan")?.let { Store.saveBudgetPlan(BudgetPlan.fromJson(it)) }
            doneIds.add(id)
        }
        // Runs under pullWeb's lock, the same lock pushNow takes when subtracting sentDone.
        if (doneIds.isNotEmpty()) inboxDone = inboxDone + doneIds
        // Existing and new rows are merged, then ordered by time.
        if (newSales.isNotEmpty()) Store.saveSales((sales + newSales).sortedBy { it.time })
        if (newExpenses.isNotEmpty()) Store.saveExpenses((expenses + newExpenses).sortedBy { it.time })
        if (budgetChanged) Store.saveBudget(budget.values.sortedBy { it.time })
        // nothing was saved locally, so push soon on our own
        if (newSales.isEmpty() && newExpenses.isEmpty() && !budgetChanged) schedule(1)
    }

    // ---- computer link ---------------------------------------------------

    // push first, then ask the server for a pairing code
    fun pcCode(): Result<String> = runCatching {
        // The push result is ignored; a failed push does not stop the code request.
        pushNow()
        val (code, bytes) = request("pc_code", "POST", "{}", ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        JSONObject(bytes.toString(Charsets.UTF_8)).getString("code")
    }

    // revokes linked computers; returns how many were removed
    fun pcRevoke(): Result<Int> = runCatching {
        val (code, bytes) = request("pc_revoke", "POST", "{}", ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        // A reply without "removed" gives 0.
        JSONObject(bytes.toString(Charsets.UTF_8)).optInt("removed")
    }

    // pushes first so the export includes the latest data
    fun downloadExcel(): Result<ByteArray> = runCatching {
        val push = pushNow()
        // "off" is tolerated, so with sync disabled the export is still requested; any other push
        // error aborts with that string as the message.
        if (push != null && push != "off") throw IllegalStateException(push)
        val (code, bytes) = request("export", "GET", null, ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        bytes
    }

    data class ServerFile(val name: String, val size: Long, val time: Long)

    // monthly files on the server, each with its month
    fun listMonths(): Result<List<Pair<String, ServerFile>>> = runCatching {
        val (code, bytes) = request("months", "GET", null, ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        /**
         * A missing files array gives an empty list; missing fields default to "" or 0.
         */
        val arr = JSONObject(bytes.toString(Charsets.UTF_8)).optJSONArray("files") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val f = arr.getJSONObject(i)
            f.optString("month") to ServerFile(f.optString("name"), f.optLong("size"), f.optLong("time"))
        }
    }

    fun downloadMonth(name: String): Result<ByteArray> = runCatching {
        // The name is URL-encoded and appended as an extra query parameter, e.g. "a b.xlsx"
        // becomes "mfile&name=a+b.xlsx".
        val (code, bytes) =
            request("mfile&name=" + URLEncoder.encode(name, "UTF-8"), "GET", null, ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        bytes
    }

    fun listFiles(): Result<List<ServerFile>> = runCatching {
        val (code, bytes) = request("files", "GET", null, ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        val arr = JSONObject(bytes.toString(Charsets.UTF_8)).optJSONArray("files") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val f = arr.getJSONObject(i)
            ServerFile(f.optString("name"), f.optLong("size"), f.optLong("time"))
        }
    }

    fun downloadFile(name: String): Result<ByteArray> = runCatching {
        val (code, bytes) =
            request("file&name=" + URLEncoder.encode(name, "UTF-8"), "GET", null, ensureToken())
        if (code != 200) throw IllegalStateException("http_$code")
        bytes
    }

    // null on success, an error string otherwise
    fun uploadExcel(data: ByteArray): String? {
        return try {
            // The limit is 5,242,880 bytes, checked before any network call.
            if (data.size > 5 * 1024 * 1024) return "too_large"
            val conn = (URL(url("upload_xlsx")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 60000
                doOutput = true
                // ensureToken runs while the connection is being configured; a failed registration
                // lands in the catch and is reported as "network".
                setRequestProperty("Authorization", "Bearer " + ensureToken())
                setRequestProperty(
                    "Content-Type",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                )
                setRequestProperty("User-Agent", "Acme-Seller-Assistant")
            }
            conn.outputStream.use { it.write(data) }
            val code = conn.responseCode
            // The reply body is never read; only the status code decides the result.
            conn.disconnect()
            when (code) {
                200 -> null
                413 -> "too_large"
                400 -> "not_xlsx"
                else -> "http_$code"
            }
        } catch (_: Exception) {
            "network"
        }
    }

    // ---- recovery ----------------------------------------------------------

    // null on success, an error string otherwise
    fun recoverStart(email: String): String? {
        return try {
            val body = JSONObject()
                .put("device", License.deviceId())
                .put("email", email.trim())
                .toString()
            val (code, bytes) = request("recover_start", "POST", body, null)
            // Otherwise it uses a non-blank "error" field from the JSON body, falling back to
            // "http_<code>" when the body is not JSON or has no error.
            if (code == 200) null
            else runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).optString("error") }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "http_$code"
        } catch (e: Exception) {
            "network"
        }
    }

    // restores with the received token first and saves the token only when that worked
    @Synchronized
    fun recoverFinish(code: String): String? {
        return try {
            val body = JSONObject()
                .put("device", License.deviceId())
                .put("code", code.filter { it.isDigit() })
                .toString()
            val (httpCode, bytes) = request("recover_finish", "POST", body, null)
            val o = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
            if (httpCode == 200 && o != null) {
                val token = o.getString("token")
                // If the restore fails, its error is returned and the token is not stored, so
                // local settings stay unchanged.
                restore(token)?.let { return it }
                Store.updateSettings { it.copy(cloudToken = token, cloudOn = true) }
                // A failing license check is ignored and does not affect the result.
                runCatching { License.check() }
                null
            } else o?.optString("error")?.takeIf { it.isNotBlank() } ?: "http_$httpCode"
        } catch (e: Exception) {
            "network"
        }
    }

    // pulls the backup and writes it into local storage. returns an error
    // string or null on success.
    fun restore(withToken: String? = null): String? {
        // With no token given, ensureToken is used, which may register the device. Every section
        // is parsed before the first save, so a malformed item leaves local data untouched and
        // returns "network".
        return try {
            val (code, bytes) = request("pull", "GET", null, withToken ?: ensureToken())
            if (code != 200) return "http_$code"
            val o = JSONObject(bytes.toString(Charsets.UTF_8))
            // Missing sales, expenses or products arrays parse as empty lists, so local sales and
            // expenses are replaced by nothing, unlike budget below.
            val sales = o.arrayOrEmpty("sales").let { a -> (0 until a.length()).map { Sale.fromJson(a.getJSONObject(it)) } }
            val expenses = o.arrayOrEmpty("expenses").let { a -> (0 until a.length()).map { Expense.fromJson(a.getJSONObject(it)) } }
            val manualProducts = o.arrayOrEmpty("products").let { a -> (0 until a.length()).map { Product.fromJson(a.getJSONObject(it)) } }
            val orders = webOrdersFrom(o)
            val webProducts = webProductsFrom(o)
            // Budget and plan are null when the backup lacks them; then local values stay.
            val budget = o.optJSONArray("budget")?.let { a -> (0 until a.length()).map { BudgetEntry.fromJson(a.getJSONObject(it)) } }
            val plan = o.optJSONObject("business")?.optJSONObject("budget_plan")?.let { BudgetPlan.fromJson(it) }
            // sync = false keeps the restored data from being pushed straight back to the server.
            Store.saveSales(sales, sync = false)
            Store.saveExpenses(expenses, sync = false)
            budget?.let { Store.saveBudget(it, sync = false) }
            plan?.let { Store.saveBudgetPlan(it, sync = false) }
            // manual products come from the backup, local website products are
            // kept, then the website catalog is merged in
            val websiteProducts = Store.business.value.products.filter { it.siteId.isNotBlank() }
            Store.saveBusiness(
                Store.business.value.copy(
                    products = WebCatalog.replace(WebCatalog.manual(manualProducts) + websiteProducts, webProducts),
                ),
                sync = false,
            )
            // Orders are saved only when the backup carries a web_orders array.
            orders?.let { Store.saveWebOrders(it) }
            null
        } catch (e: Exception) {
            "network"
        }
    }

    private fun JSONObject.arrayOrEmpty(key: String): JSONArray =
        optJSONArray(key) ?: JSONArray()

    /**
     * lastOk is a millisecond timestamp (0 before any success); an empty error means the last
     * attempt succeeded.
     */
    data class Status(val busy: Boolean = false, val lastOk: Long = 0, val error: String = "")
}
