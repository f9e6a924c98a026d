package com.dorrotra.sellerassistant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.robolectric.Shadows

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
    // The push that App.onCreate scheduled is dropped, so a test's pushes are its own.
    (CloudSync::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as java.util.concurrent.Future<*>?)?.cancel(false)
    CloudSync.status.value = CloudSync.Status()
    CloudSync.webStatus.value = CloudSync.Status()
    Stub.clear()
    Store.updateSettings { it.copy(cloudOn = cloud, cloudUrl = Stub.cloudUrl) }
    // The backup reminder was already seen today, so it does not cover the screens under test.
    val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date())
    Store.setMark("backup_month", today.take(7))
    Store.setMark("backup_year_day", today)
    if (lang != null) {
        Store.chooseFirstLanguage(lang)
        Store.updateSettings { it.copy(onboarded = true) }
    }
    // Tests of the jobs behind the gate begin behind it: the state a granted check would leave.
    if (licensed) License.state.value = LicenseState("active", lastOk = System.currentTimeMillis())
}

fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) = try {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    throw AssertionError("no \"$text\" among: " + texts(), e)
}

/** The texts on the screen, dialogs included. */
fun ComposeTestRule.texts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
    .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

fun ComposeTestRule.openTab(name: String) = onAllNodesWithText(name).onLast().performClick()

/** From Home: the gear is the second button of the top row. */
fun ComposeTestRule.openSettings() {
    waitForText("Today's sales")
    onAllNodes(hasClickAction())[1].performClick()
}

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


/** Answers the document picker that the screen just opened with [file]. */
fun ActivityScenario<MainActivity>.answerPicker(file: File) = onActivity { a ->
    val shadow = Shadows.shadowOf(a)
    val request = shadow.peekNextStartedActivityForResult()
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
}
