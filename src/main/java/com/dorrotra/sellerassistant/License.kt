/*
 * Keeps the app's license status in a process-wide StateFlow, restores it from the "license"
 * SharedPreferences in init, and overwrites both memory and storage whenever the server answers
 * ok. init must run before anything else, because every other method reads the lateinit ctx. All
 * server actions go through the synchronized call, which posts a JSON body with the hashed device
 * id, shop name and version, then turns the reply into a new LicenseState. allowed judges only
 * that saved state, so the app keeps working offline until GRACE_MS has passed since the last good
 * reply.
 */
package com.dorrotra.sellerassistant

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object License {
    const val URL = "https://license.vendor.example/seller/api.php"
    /** The system property "seller.license.url" points the licence calls at another server. */
    private fun url() = System.getProperty("seller.license.url") ?: URL
    /**
     * Counted from lastOk, not from until: 72 × 3,600,000 = 259,200,000 ms.
     */
    const val GRACE_MS = 72L * 60 * 60 * 1000   // অফলাইন হলে ৭২ ঘণ্টা চালাবে
    /**
     * Default age for checkIfDue: 6 × 3,600,000 = 21,600,000 ms.
     */
    const val RECHECK_MS = 6L * 60 * 60 * 1000  // এই সময়ের বেশি না মিলিয়ে লাইসেন্স চেক করবে না
    const val REPLY_RECHECK_MS = 30L * 60 * 1000 // ৩০ মিনিট

    val state = MutableStateFlow(LicenseState())
    /**
     * Only a profile reply, or a license reply when sales, expenses and budget are all empty, sets
     * this, so a later zero from license does not clear it.
     */
    val oldData = MutableStateFlow(0)     // সার্ভারের পাঠানো 'old_data' সংখ্যা
    val since = MutableStateFlow(0L)      // সার্ভার থেকে আসা 'since' সময়
    /**
     * Holds the application context, so the singleton keeps no Activity alive.
     */
    private lateinit var ctx: Context

    fun init(context: Context) {
        ctx = context.applicationContext
        val p = prefs()
        // These keys must match the ones save writes; with nothing stored, status is empty and
        // allowed returns false.
        state.value = LicenseState(
            p.getString("status", "")!!,
            p.getLong("until", 0),
            p.getInt("days", 0),
            p.getString("message", "")!!,
            p.getString("contact", "")!!,
            p.getInt("minv", 0),
            p.getString("upd", "")!!,
            p.getLong("ok", 0),
            p.getBoolean("needp", false),
            p.getString("pphone", "")!!,
            p.getString("pemail", "")!!
        )
        // since is stored apart from LicenseState and is written only by call.
        since.value = p.getLong("since", 0)
    }

    /** প্রোফাইল (ফোন + ইমেইল) সার্ভারে জমা দেয় */
    fun saveProfile(phone: String, email: String): String? {
        val extra = JSONObject().put("phone", phone.trim()).put("email", email.trim())
        return call("profile", extra)
    }

    /** ইমেইলে পাওয়া কোড দিয়ে ভেরিফাই করে */
    fun verifyEmail(code: String): String? {
        val extra = JSONObject().put("code", code.trim())
        return call("verify_email", extra)
    }

    private fun prefs() = ctx.getSharedPreferences("license", Context.MODE_PRIVATE)

    /**
     * Example: lastOk = 1,000,000 and now = 260,200,000 gives a gap of 259,200,000, which reaches
     * GRACE_MS, so the result is false; until 0 means no end date.
     */
    fun allowed(s: LicenseState, now: Long): Boolean {
        if (s.status !in setOf("trial", "active")) return false
        if (s.lastOk <= 0 || now - s.lastOk >= GRACE_MS) return false
        // With lastOk = 10,000,000 and now = 6,300,000, the clock is 3,700,000 ms behind, more
        // than the 3,600,000 limit, so this rejects.
        if (now < s.lastOk - (60L * 60 * 1000)) return false // ঘড়ি পেছালে সন্দেহ (৬০ মিনিটের বেশি পিছিয়ে)
        return s.until == 0L || s.until > now
    }

    fun allowedNow() = allowed(state.value, System.currentTimeMillis())

    /**
     * minVersion 0 means no requirement; with minVersion 12, a versionCode of 11 needs an update.
     */
    fun needsUpdate(versionCode: Int, s: LicenseState = state.value) =
        s.minVersion > 0 && versionCode < s.minVersion

    /**
     * Any failure gives 0, and that 0 is what call sends as version_code.
     */
    fun versionCode(): Int = runCatching {
        if (Build.VERSION.SDK_INT >= 28) ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
        else @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    }.getOrDefault(0)

    fun deviceId(): String {
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A null ANDROID_ID still hashes, as "|package"; the output is always 64 hex characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest("$id|${ctx.packageName}".toByteArray())
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** সার্ভারে লাইসেন্স চেক করে। সফল হলে null, ব্যর্থ হলে ত্রুটি-কোড ( বা 'network' ) */
    fun check(): String? = call("license", JSONObject())

    /** গ্রাহকের লাইসেন্স কোড দিয়ে অ্যাক্টিভেট করে */
    fun activate(code: String): String? = call("activate", JSONObject().put("code", code.trim()))

    /**
     * Blocks the caller for the whole HTTP round trip; lastOk 0 makes it always due, and errors
     * are dropped.
     */
    fun checkIfDue(maxAge: Long = RECHECK_MS) {
        if (System.currentTimeMillis() - state.value.lastOk > maxAge) {
            runCatching { check() }
        }
    }

    // একবারে একটাই অ্যাপ-রিকোয়েস্ট
    @Synchronized
    private fun call(action: String, extra: JSONObject): String? {
        // Returns null on an ok reply; otherwise the server's error text, "server_<code>", or
        // "network" for any exception, including an uninitialized ctx.
        return try {
            val shop = Store.settings.value
            // put changes extra in place, so the caller's JSONObject ends up carrying these fields
            // too.
            val body = extra
                .put("device", deviceId())
                .put("shop", shop.shopName)
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("app", "1.4.0")
                .put("version_code", versionCode())
            // ক্লাউড টোকেন থাকলে সাথে পাঠায়
            if (shop.cloudToken.isNotBlank()) body.put("cloud_token", shop.cloudToken)
            val conn = (java.net.URL("${url()}?a=$action").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 20000; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "Acme-Seller-Assistant")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, which leaves text empty and json null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            val json = runCatching { JSONObject(text) }.getOrNull()
            // Needs both a 2xx status and "ok": true; a 200 reply without an error field returns
            // "server_200".
            if (code in 200..299 && json != null && json.optBoolean("ok")) {
                // Missing fields become 0 or empty; lastOk takes the local clock, so the grace
                // period counts from when the reply arrived.
                val newState = LicenseState(
                    json.optString("status"), json.optLong("until"), json.optInt("days_left"),
                    json.optString("message"), json.optString("contact"),
                    json.optInt("min_version"), json.optString("update_url"), System.currentTimeMillis(),
                    json.optBoolean("need_profile", false),
                    json.optString("profile_phone"), json.optString("profile_email")
                )
                save(newState)
                val oldData = json.optInt("old_data", 0)
                if (action == "profile") this.oldData.value = oldData
                // স্থানীয় ডেটা খালি থাকলে এবং আজকের তারিখ চিহ্নিত না থাকলে পুরনো ডেটা জানায়
                else if (action == "license" && oldData > 0
                    && Store.sales.value.isEmpty() && Store.expenses.value.isEmpty() && Store.budget.value.isEmpty()
                ) {
                    val key = "olddata_day"
                    // Locale.ENGLISH keeps ASCII digits, so the comparison is against a plain
                    // yyyy-MM-dd string.
                    if (Store.mark(key) != java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date()))
                        this.oldData.value = oldData
                }
                val ts = json.optLong("since")
                // A missing or zero since keeps the earlier value in memory and in storage.
                if (ts > 0) { this.since.value = ts; prefs().edit().putLong("since", ts).apply() }
                null
            } else json?.optString("error")?.takeIf { it.isNotBlank() } ?: "server_$code"
        } catch (e: Exception) { "network" }
    }

    private fun save(s: LicenseState) {
        // Memory updates at once; apply writes the preferences asynchronously.
        state.value = s
        prefs().edit().putString("status", s.status).putLong("until", s.until).putInt("days", s.daysLeft)
            .putString("message", s.message).putString("contact", s.contact).putInt("minv", s.minVersion)
            .putString("upd", s.updateUrl).putLong("ok", s.lastOk)
            .putBoolean("needp", s.needProfile).putString("pphone", s.profilePhone).putString("pemail", s.profileEmail)
            .apply()
    }
}
