/*
 * Decides what the app shows from License.state and provides the screens for each case.
 * LicenseGate collects that state and picks one view on each recomposition, in priority order:
 * update, profile, normal content, a checking view, or the lock screen. The lock, profile and
 * update screens never navigate themselves; which one is visible follows only from License.state
 * as the gate re-reads it. Network calls run on Dispatchers.IO in a composition-scoped coroutine,
 * and each screen's local busy flag blocks a second request while one is in flight.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.repeatOnLifecycle
import com.dorrotra.sellerassistant.License
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Wraps content; shows the update, profile, checking or lock screen when access is denied. */
@Composable
fun LicenseGate(content: @Composable () -> Unit) {
    // Collected as Compose state, so any new emission from License.state recomposes the gate and
    // can swap the visible screen.
    val st by License.state.collectAsState()
    // Passed to runLicenseGate as the MutableState holder itself, not its value, so the same
    // holder read below can be changed by runLicenseGate.
    val checking = remember { mutableStateOf(false) }
    // Keying LaunchedEffect on this owner restarts the effect only if the owner itself changes,
    // not on every recomposition.
    val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Recheck whenever the app is opened
    LaunchedEffect(lifecycle) {
        // The block reruns each time the screen reaches STARTED and is cancelled when it drops
        // below, so every return to the app triggers a fresh check off the main thread, then one
        // every 6 hours while it stays open.
        lifecycle.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            runLicenseGate(checking)
        }
    }
    // Installed version code, read once
    val vc = remember { License.versionCode() }
    when {
        // The update check comes first, so an outdated build is stopped even when the license
        // would allow it; needProfile comes before content, so an allowed user must still finish
        // the profile.
        License.needsUpdate(vc, st) -> UpdateScreen(st.updateUrl, st.contact)
        // allowed is evaluated with the wall-clock time current at each recomposition; time
        // passing alone does not recompose, so an expiry shows at the next state change or
        // recomposition.
        License.allowed(st, System.currentTimeMillis()) && st.needProfile -> ProfileScreen()
        License.allowed(st, System.currentTimeMillis()) -> content()
        // The checking view needs both an empty status and a running check; an empty status with
        // no check running falls through to the lock screen.
        st.status.isEmpty() && checking.value -> Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BrandTitle(24); Hint(tr("Checking your account…", "Account check ho raha hai…"))
        }
        else -> LockScreen(checking.value)
    }
}

@Composable
private fun LockScreen(checking: Boolean) {
    // Collected again here because LicenseGate passes only the checking flag, so the texts below
    // follow state changes on their own.
    val st by License.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // key, busy and error live only while LockScreen is in the composition; leaving and returning
    // to it starts them empty again.
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Error codes mapped to readable messages
    val errMap = mapOf(
        "bad_key" to tr("This key is not correct. Check it and try again.", "Yeh key sahi nahi. Check kar ke dobara likhein."),
        "key_used" to tr("This key is already used on another phone.", "Yeh key pehle kisi aur phone par use ho chuki hai."),
        "rate_limited" to tr("Too many tries. Wait an hour and try again.", "Bohat zyada koshishein. Ek ghanta baad try karein."),
        "network" to tr("No internet. Turn on internet and try again.", "Internet nahi. Internet on kar ke dobara try karein."),
    )
    // Fallback for codes missing from errMap; the raw code is appended, so an unknown code "xyz"
    // shows as "Something went wrong (xyz)."
    val otherErr = tr("Something went wrong", "Masla aaya")
    // Prefilled chat text, URI-encoded when it is put into the chat link below.
    val msg = tr("Hi, I want a key for FDS Business & Salary Manager.", "Salam, mujhe FDS Business & Salary Manager ki key chahiye.")
    // Only "trial" and "active" count as active; the value is used just to derive expired below.
    val active = st.status in setOf("trial", "active")

    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BrandTitle(24)
        FdsCard(Modifier, true) {
            val blocked = st.status == "blocked"
            // Any non-empty status other than trial or active counts as expired, including
            // "blocked", which is why blocked is tested first in the when blocks below.
            val expired = !active && st.status.isNotEmpty()
            Text(
                when {
                    blocked -> tr("This app has been turned off for this phone", "Is phone par app band kar di gayi hai")
                    expired -> tr("Your free trial has ended", "Aapka free trial khatam ho gaya")
                    else -> tr("Connect to the internet", "Internet se connect karein")
                },
                fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge,
            )
            Text(
                when {
                    blocked -> tr("Contact FDS Digital Store to turn it back on.", "Dobara chalu karwane ke liye FDS Digital Store se rabta karein.")
                    expired -> tr("Buy a key and enter it below to continue. Your data is safe.", "Key khareed kar neeche likhein to app phir chal pare gi. Aapka data mehfooz hai.")
                    else -> tr("The app needs to check your account once every 3 days.", "App ko har 3 din mein ek dafa aapka account check karna hota hai.")
                },
                color = muted,
            )
            // A non-blank server message is shown under the fixed explanation.
            if (st.message.isNotBlank()) Text(st.message, color = gold)
        }

        // A blocked phone gets no key field; only the contact button and the recheck remain.
        if (st.status != "blocked") {
            FdsCard {
                CardTitle(tr("Activate with a key", "Key se activate karein"))
                // Input is uppercased and cut to 24 characters, and any edit clears the last
                // error; typing "fds-ab" stores "FDS-AB".
                FdsField(
                    key,
                    { key = it.uppercase().take(24); error = "" },
                    tr("Key", "Key"),
                    singleLine = true,
                    placeholder = "FDS-XXXX-XXXX-XXXX",
                )
                if (error.isNotEmpty()) Text(error, color = warnRed)
                // The only client-side check is a minimum of 8 characters.
                GoldButton(
                    if (busy) tr("Checking…", "Check ho raha hai…") else tr("Activate", "Activate karein"),
                    enabled = !busy && key.length >= 8,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Runs on IO; null means success, and any other value is an error code
                            // looked up in errMap.
                            val err: String? = withContext(Dispatchers.IO) { License.activate(key) }
                            busy = false
                            // Success leaves no local message; any screen change comes from the
                            // gate recomposing when License.state changes.
                            error = ""
                            if (err != null) {
                                error = errMap[err] ?: "$otherErr ($err)."
                            }
                        }
                    },
                )
            }
        }

        if (st.contact.isNotBlank()) {
            GoldButton(
                tr("Buy a key on WhatsApp", "WhatsApp par key lein"),
                onClick = {
                    runCatching {
                        // Only digits are kept for the chat link, so "+92 300-1234567" becomes
                        // "923001234567".
                        val phone = st.contact.filter { it.isDigit() }
                        // NEW_TASK allows starting from a non-activity context, and runCatching
                        // swallows the failure when no app can open the link.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=${Uri.encode(msg)}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
            )
        }

        // The label follows the gate's checking flag, while the click is guarded by the local busy
        // flag it shares with Activate, so activation and recheck never overlap.
        GhostButton(
            if (checking) tr("Checking…", "Check ho raha hai…") else tr("Check again", "Dobara check karein"),
            Modifier.fillMaxWidth(), color = gold,
            onClick = {
                if (!busy) {
                    busy = true
                    scope.launch {
                        // The result is not read here; any outcome reaches this screen only
                        // through License.state.
                        withContext(Dispatchers.IO) { checkLicenseForLock() }
                        busy = false
                    }
                }
            },
        )
        // Only the last 6 characters of the device id are shown.
        Text(
            tr("Phone ID: ", "Phone ID: ") + License.deviceId().takeLast(6),
            color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}

// ---------- profile: WhatsApp number + email (2-step) ----------
@Composable
private fun ProfileScreen() {
    val st by License.state.collectAsState()
    val scope = rememberCoroutineScope()
    // phone and email are seeded from state only at first composition; later state changes do not
    // overwrite what the user typed.
    var phone by remember { mutableStateOf(st.profilePhone) }
    var email by remember { mutableStateOf(st.profileEmail) }
    var code by remember { mutableStateOf("") }
    // Step: after sendCode succeeds → show code entry. Start from "has email already"
    var codeSent by remember { mutableStateOf(st.profilePhone.isNotBlank() && st.profileEmail.isNotBlank()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val errMap = mapOf(
        "bad_phone" to tr("Enter a correct WhatsApp number, e.g. 03001234567.", "Sahi WhatsApp number likhein, maslan 03001234567."),
        "bad_email" to tr("Enter a correct email address.", "Sahi email likhein."),
        "bad_code" to tr("This code is wrong. Check the email and try again.", "Code ghalat hai. Email check kar ke dobara likhein."),
        "code_expired" to tr("The code expired. Tap \"Send code again\".", "Code ka waqt khatam. \"Code dobara bhejein\" dabayein."),
        "mail_failed" to tr("We couldn't send the email. Check the address and try again.", "Email nahi ja saki. Email check kar ke dobara try karein."),
        "rate_limited" to tr("Too many tries. Wait an hour and try again.", "Bohat zyada koshishein. Ek ghanta baad try karein."),
        "network" to tr("No internet. Turn on internet and try again.", "Internet nahi. Internet on kar ke dobara try karein."),
    )
    val otherErr = tr("Something went wrong", "Masla aaya")
    // Shared by Continue and "Send code again": saves the profile on IO and maps an error code the
    // same way as the lock screen.
    fun sendCode() {
        busy = true
        scope.launch {
            val e = withContext(Dispatchers.IO) { License.saveProfile(phone, email) }
            // On success the error is reset to an empty string, which hides the error line at the
            // bottom.
            busy = false; error = e?.let { errMap[it] ?: "$otherErr ($it)." } ?: ""
            // The code step opens only after saveProfile reports no error.
            if (e == null) codeSent = true
        }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BrandTitle(24)
        Text(tr("Welcome! One quick step", "Khush aamdeed! Bas ek qadam"), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Hint(tr("Enter your WhatsApp number and email. We use them for your account, your free trial and support.", "Apna WhatsApp number aur email likhein. Yeh aap ke account, free trial aur madad ke liye hain."))

        FdsCard {
            // Keeps digits and '+', at most 16; "0300 123-4567" becomes "03001234567".
            FdsField(phone, { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16); error = "" },
                tr("Your WhatsApp number", "Aap ka WhatsApp number"), singleLine = true, placeholder = "03001234567", numeric = true)
            // Trimmed and capped at 120 characters on each edit.
            FdsField(email, { email = it.trim().take(120); error = "" },
                tr("Your email", "Aap ki email"), singleLine = true, placeholder = "aap@gmail.com")
            // show "Send code" if no code emailed yet, or email changed
            val emailChanged = email.trim().lowercase() != st.profileEmail
            // Editing the email after a code was sent makes emailChanged true and brings Continue
            // back to resend to the new address.
            if (!codeSent || emailChanged) {
                // Enabled only with at least 10 phone characters and an '@' in the email; the real
                // checks return bad_phone or bad_email.
                GoldButton(
                    if (busy) tr("Please wait…", "Thora intezar…") else tr("Continue", "Aage chalein"),
                    enabled = !busy && phone.length >= 10 && email.contains("@"),
                    onClick = { sendCode() },
                )
            }
        }

        // The code card needs a sent code, an unchanged email and needProfile still set; once
        // needProfile clears, the gate leaves this screen anyway.
        if (codeSent && email.trim().lowercase() == st.profileEmail && st.needProfile) {
            FdsCard(Modifier, true) {
                CardTitle(tr("Enter the code from your email", "Email mein aaya code likhein"))
                Hint(tr("We sent a 6-digit code to ${st.profileEmail}. Also check Spam.", "${st.profileEmail} par 6 digit ka code bheja hai. Spam folder bhi dekhein."))
                // Digits only, at most 6, so Verify enables at exactly 6 digits.
                FdsField(code, { code = it.filter { c -> c.isDigit() }.take(6); error = "" },
                    tr("Code", "Code"), singleLine = true, placeholder = "123456", numeric = true)
                GoldButton(
                    if (busy) tr("Checking…", "Check ho raha hai…") else tr("Verify", "Verify karein"),
                    enabled = !busy && code.length == 6,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Success shows nothing locally; the switch away from this screen
                            // follows the state.
                            val e = withContext(Dispatchers.IO) { License.verifyEmail(code) }
                            busy = false; error = e?.let { errMap[it] ?: "$otherErr ($it)." } ?: ""
                        }
                    },
                )
                // Guarded by !busy inside the click, since this button is never disabled.
                GhostButton(tr("Send code again", "Code dobara bhejein"), Modifier.fillMaxWidth(), color = gold, onClick = { if (!busy) sendCode() })
            }
        }

        // One error line serves both steps, placed below both cards.
        if (error.isNotEmpty()) Text(error, color = warnRed)
    }
}

@Composable
private fun UpdateScreen(url: String, contact: String) {
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        BrandTitle(24)
        Text(tr("Please update the app", "App update karein"), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Hint(tr("This version is no longer supported. Install the new version to continue. Your data stays safe.", "Yeh version ab nahi chalta. Aage chalane ke liye naya version install karein. Aapka data mehfooz rahe ga."))
        // The download button appears only for a non-blank url, which is opened as given with
        // ACTION_VIEW.
        if (url.isNotBlank()) {
            GoldButton(tr("Download update", "Update download karein"), onClick = {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            })
        }
        if (contact.isNotBlank()) {
            GhostButton(tr("Ask on WhatsApp", "WhatsApp par poochein"), Modifier.fillMaxWidth(), color = gold, onClick = {
                runCatching {
                    // Only digits are kept, and unlike the lock screen no prefilled message is
                    // attached.
                    val phone = contact.filter { it.isDigit() }
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            })
        }
    }
}

/** Small banner with the trial days left and the license message. */
@Composable
fun LicenseBanner() {
    val st by License.state.collectAsState()
    // Shown during a trial or whenever a message is set; otherwise the banner takes no space.
    if (st.status == "trial" || st.message.isNotBlank()) {
        FdsCard {
            // Seven days or fewer turn the count red: 7 shows red, 8 shows gold.
            if (st.status == "trial") Text(
                tr("Free trial: " + st.daysLeft + " days left", "Free trial: " + st.daysLeft + " din baqi"),
                color = if (st.daysLeft <= 7) warnRed else gold, fontWeight = FontWeight.Bold,
            )
            if (st.message.isNotBlank()) Text(st.message)
        }
    }
}
