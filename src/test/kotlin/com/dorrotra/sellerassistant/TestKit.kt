package com.dorrotra.sellerassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray

/** The stubs/ server, started once per test JVM on a free port with its own data folder. */
object Stub {
    val data: File = kotlin.io.path.createTempDirectory("stub").toFile()
    val port: Int by lazy {
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", data.path)
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim().toInt()
    }
    val cloudUrl get() = "http://127.0.0.1:$port/api.php"
    val base get() = "http://127.0.0.1:$port"

    fun write(name: String, text: String) = File(data, name).writeText(text)
    fun clear() = data.listFiles()?.forEach { it.deleteRecursively() }
}

/**
 * A fresh app behind the gate's start: the singletons read this test's empty preferences again,
 * the licence calls go to the stub's always-refusing stand-in and the cloud to the stub.
 */
fun freshApp(lang: Lang? = null, licensed: Boolean = false, cloud: Boolean = true) {
    System.setProperty("seller.license.url", "${Stub.base}/license.php")
    val app = ApplicationProvider.getApplicationContext<App>()
    Store::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    (Store::class.java.getDeclaredField("contacts").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    Store.webNotIncome.value = Ledger.UNPAID_WEB_STATUSES
    Ledger.notIncomeStatuses = Ledger.UNPAID_WEB_STATUSES
    Store.init(app)
    License.init(app)
    License.oldData.value = 0
    CloudSync.status.value = CloudSync.Status()
    CloudSync.webStatus.value = CloudSync.Status()
    Stub.clear()
    Store.updateSettings { it.copy(cloudOn = cloud, cloudUrl = Stub.cloudUrl) }
    if (lang != null) {
        Store.chooseFirstLanguage(lang)
        Store.updateSettings { it.copy(onboarded = true) }
    }
    // Tests of the jobs behind the gate begin behind it: the state a granted check would leave.
    if (licensed) License.state.value = LicenseState("active", lastOk = System.currentTimeMillis())
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun <T> waitFor(timeoutMs: Long = 15_000, what: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        what()?.let { return it }
        Thread.sleep(100)
    }
    error("timed out")
}

/** Saves the activity's window as a PNG. */
fun ActivityScenario<MainActivity>.screenshot(file: File) = onActivity { a ->
    val root = a.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

fun json(vararg rows: String) = JSONArray(rows.joinToString(",", "[", "]")).toString()

