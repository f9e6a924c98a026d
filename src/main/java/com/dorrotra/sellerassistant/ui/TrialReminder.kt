/*
 * Builds the licence and trial screens from the state in License.state, which each composable
 * collects so it redraws when that state changes. LicenseCard shows trial progress with add-key
 * and buy-key buttons. PremiumBadge pulses only for an active licence. KeyDialog sends a typed key
 * to License.activate on the IO dispatcher and shows the result inline. TrialReminderDialog asks
 * TrialReminder.due and a stored "trial_day" mark whether to pop up, then saves today's date when
 * closed. Both buy buttons open a chat link built from the contact's digits, with a request text
 * already filled in.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.License
import com.dorrotra.sellerassistant.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Decides whether the trial reminder is due: only for trials with 1 to 7
 * days left, and at most once per day (last-shown date guard).
 */
object TrialReminder {
    /**
     * For example, status "trial" with daysLeft 3 and a lastShown that differs from today gives
     * true. Either daysLeft 0 or daysLeft 8 gives false, and so does a lastShown equal to today.
     */
    fun due(status: String, daysLeft: Int, today: String, lastShown: String): Boolean =
        status == "trial" && daysLeft in 1..7 && lastShown != today
}

@Composable
fun LicenseCard() {
    // Collecting the state flow here makes the card recompose whenever the licence status or days
    // left change.
    val s by License.state.collectAsState()
    var showKey by remember { mutableStateOf(false) }
    val used by License.since.collectAsState()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val hi = tr("Hi, I want a key for FDS Business & Salary Manager.", "Salam, mujhe FDS Business & Salary Manager ki key chahiye.")
    // The card appears only for trial status. This return also comes before the key dialog below,
    // so that dialog can open only from this card.
    if (s.status != "trial") return
    val now = System.currentTimeMillis()
    val left = s.daysLeft.coerceAtLeast(0)
    // Whole days since the start time, with integer division dropping any part day. For example,
    // 3.5 days of milliseconds gives 3. A start time in the future gives a negative value, which
    // is clamped to 0, and an unset start (0) also gives 0.
    val usedD = if (used > 0) (((now - used) / 86_400_000L).toInt()).coerceAtLeast(0) else 0
    // Days used plus days left, with a floor of 1 so the bar fraction below never divides by zero
    // when both are 0. For example, 3 used and 4 left gives 7.
    val total = (usedD + left).coerceAtLeast(1)
    val isTrial = s.status == "trial"
    // Seven or fewer days left shows the warning red, otherwise gold.
    val c = if (isTrial && left <= 7) warnRed else if (isTrial) gold else okGreen
    FdsCard(highlight = isTrial) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr(if (isTrial) "Free trial" else "Paid plan", if (isTrial) "Free trial" else "Paid plan"), color = muted, fontSize = 13.sp)
                Text(tr("$left days left", "$left din baqi"), color = c, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
            if (used > 0) {
                Text(tr("$usedD days used", "$usedD din istemal"), color = muted, fontSize = 13.sp)
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(panel2)
        ) {
            // The fill fraction is used days over total days. For example, 3 of 7 fills about 43%.
            // The 0.03 floor keeps a thin sliver visible on day zero.
            Box(
                Modifier
                    .fillMaxWidth((usedD.toFloat() / total).coerceIn(0.03f, 1f))
                    .height(8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(c)
            )
        }
        // The end date appears only when a positive timestamp is set. It is formatted with an
        // English locale, so month names do not follow the phone's language.
        if (s.until > 0) {
            Hint(
                (if (isTrial) tr("Trial ends on ", "Trial khatam hogi ") else tr("Valid until ", "Chalega ")) +
                    SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(s.until))
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GhostButton(tr("Add key", "Key lagayein"), Modifier.weight(1f), color = gold) { showKey = true }
            GhostButton(tr("Buy key", "Key khareedein"), Modifier.weight(1f), color = okGreen) {
                // WhatsApp chat with the seller, key request already typed
                val num = s.contact.filter { it.isDigit() }.ifBlank { "920000000000" }
                // Any failure to start the chat, such as no app able to open the link, is
                // swallowed, so the tap does nothing. The new-task flag lets the activity start
                // from a context that is not an activity.
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num?text=${Uri.encode(hi)}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
    // The dialog closes itself through onDone, which resets the flag that opened it.
    if (showKey) {
        KeyDialog { showKey = false }
    }
}

@Composable
fun PremiumBadge() {
    val s by License.state.collectAsState()
    // The badge renders only when the status is exactly "active".
    if (s.status != "active") return
    val pulse = rememberInfiniteTransition(label = "premium")
    // Glow moves between 0.35 and 1 over 1400 ms and then reverses, forever. It drives the border
    // alpha directly, and the text alpha as 0.75 + 0.25 × glow, which ranges from 0.8375 to 1.
    val glow by pulse.animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "glow"
    )
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Color(0xFF22C55E), Color(0xFF16A34A))))
            .border(2.dp, Color(0xFF86EFAC).copy(alpha = glow), shape)
            .padding(horizontal = 12.dp, vertical = 5.dp)
    ) {
        Text(
            "★ PREMIUM",
            color = Color.White.copy(alpha = 0.75f + 0.25f * glow),
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
    }
}

@Composable
fun KeyDialog(onDone: () -> Unit) {
    // Key text, in-flight flag and a (message, isSuccess) result. A null result means no message
    // is shown.
    var key by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    // Maps error codes returned by License.activate to user text. Any other code shows the generic
    // text.
    val errMap = mapOf(
        "bad_key" to tr("This key is not correct. Check it and try again.", "Yeh key sahi nahi. Check kar ke dobara likhein."),
        "key_used" to tr("This key is already used on another phone.", "Yeh key pehle kisi aur phone par use ho chuki hai."),
        "rate_limited" to tr("Too many tries. Wait an hour and try again.", "Bohat zyada koshishein. Ek ghanta baad try karein."),
        "network" to tr("No internet. Turn on internet and try again.", "Internet nahi. Internet on kar ke dobara try karein.")
    )
    val okMsg = tr("Key added. Thank you!", "Key lag gayi. Shukriya!")
    val unknown = tr("Something went wrong", "Masla aaya")
    // While a check is running, outside taps and Cancel are ignored, so the dialog cannot close
    // mid-request. Activate is enabled only when idle and when the key has at least 8 characters.
    // The title shows "Checking…" during the request.
    AlertDialog(
        onDismissRequest = { if (!checking) onDone() },
        confirmButton = {
            TextButton(
                enabled = !checking && key.length >= 8,
                onClick = {
                    checking = true
                    scope.launch {
                        // A null result means the key was accepted; an error code missing from
                        // errMap falls back to the generic text.
                        val r = withContext(Dispatchers.IO) { License.activate(key) }
                        // Success does not close the dialog. The user sees the thank-you message
                        // and leaves through Cancel or an outside tap.
                        checking = false
                        err = when (r) {
                            null -> okMsg to true
                            else -> (errMap[r] ?: unknown) to false
                        }
                    }
                }
            ) {
                Text(
                    if (checking) tr("Checking…", "Check ho raha hai…") else tr("Activate", "Activate karein"),
                    color = gold,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!checking) onDone() }) { Text(tr("Cancel", "Cancel")) }
        },
        title = { Text(tr("Enter your key", "Apni key likhein")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit is uppercased, cut to 24 characters, and clears the last result
                // message.
                FdsField(key, { key = it.uppercase().take(24); err = null }, tr("Key", "Key"), singleLine = true, placeholder = "FDS-XXXX-XXXX-XXXX")
                // A successful result is drawn in green and an error in red.
                err?.let { (m, good) -> Text(m, color = if (good) okGreen else warnRed, fontWeight = FontWeight.Bold) }
            }
        },
        containerColor = panel
    )
}

/** Shows the trial reminder when it is due; returns true while the dialog is showing. */
@Composable
fun TrialReminderDialog(): Boolean {
    val s by License.state.collectAsState()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Today's date as yyyy-MM-dd, worked out once when this composable first enters the
    // composition and kept across recompositions.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date()) }
    var show by remember { mutableStateOf(false) }
    // Runs again only when the status or days left change, reading the stored last-shown date each
    // time.
    LaunchedEffect(s.status, s.daysLeft) {
        show = TrialReminder.due(s.status, s.daysLeft, today, Store.mark("trial_day"))
    }
    // Nothing is drawn while not due. The false return tells the caller no reminder is on screen.
    if (!show) return false
    val hi = tr("Hi, I want a key for FDS Business & Salary Manager.", "Salam, mujhe FDS Business & Salary Manager ki key chahiye.")
    // Saving today's date before hiding makes due() return false for the rest of the day,
    // whichever button closed the dialog.
    fun close() { Store.setMark("trial_day", today); show = false }
    // The buy button closes the dialog first, so the mark is saved even if the chat fails to open.
    // The title has its own wording when exactly one day is left.
    AlertDialog(
        onDismissRequest = { close() },
        confirmButton = {
            TextButton(onClick = {
                close()
                val num = s.contact.filter { it.isDigit() }.ifBlank { "920000000000" }
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$num?text=${Uri.encode(hi)}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }) { Text(tr("Buy a key", "Key khareedein"), color = gold, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = { close() }) { Text(tr("Later", "Baad mein")) } },
        title = {
            Text(
                if (s.daysLeft == 1) tr("Your free trial ends tomorrow", "Aap ki free trial kal khatam ho rahi hai")
                else tr("Free trial: ${s.daysLeft} days left", "Free trial: ${s.daysLeft} din baqi"),
                fontWeight = FontWeight.Black
            )
        },
        text = {
            Hint(tr(
                "After the trial you can still read your numbers, but new cash, raw stock and salary will not be saved. One key brings everything back, on every phone you use.",
                "Trial khatam hone ke baad aap purane hisab dekh sakein ge, lekin naya naqad, raw stock aur tankhwah save nahi hongi. Ek hi key sab kuch wapas kholti hai, jitne phones hain sab par."
            ))
        },
        containerColor = panel
    )
    // True is returned only after the dialog has been added to this composition.
    return true
}
