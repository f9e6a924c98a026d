/*
 * Shows a card for linking the PC app: the user can fetch a short-lived code and can disconnect
 * every linked PC, both through CloudSync calls. Three remembered states drive it: code holds the
 * last fetched code, busy disables the code button while a request runs, and msg holds the result
 * text shown at the bottom. Each button clears msg, sets busy, runs its call on the IO dispatcher
 * and then updates the states from the composition's coroutine scope. When cloudOn is false, only
 * the intro hints are shown.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PcLinkCard(cloudOn: Boolean) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val disconnected = tr("PC disconnected.", "PC hata diye gaye.")
    val failed = tr("Could not get a code. Check the internet and try again.", "Code nahi mila. Internet check kar ke dobara koshish karein.")
    val revokeFailed = tr("Could not disconnect the PCs. Check the internet and try again.", "PC nahi hataye ja sake. Internet check kar ke dobara koshish karein.")
    FdsCard {
        CardTitle(tr("PC / laptop app", "PC / laptop app"))
        Hint(tr("See your Hisaab, sales, products and customers on a computer. Install the FDS Business & Salary Manager PC app, then enter this code there.",
            "Apna hisaab, sales, products aur customers computer par dekhein. FDS Business & Salary Manager PC app install karein, phir yeh code wahan likhein."))
        if (!cloudOn) {
            Hint(tr("Turn on \"Back up to the FDS server\" above first.", "Pehle upar \"FDS server pe backup\" ON karein."))
            // This only leaves the card's content lambda, so the code, both buttons and msg are
            // skipped.
            return@FdsCard
        }
        if (code != null) {
            // Delegated local state can't be smart-cast, so the non-null check above is restated
            // with the assertion.
            Text(text = code!!, color = gold, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Hint(tr("Valid for 10 minutes, one PC only.", "10 minute tak chalega, sirf ek PC ke liye."))
        }
        GoldButton(text = if (code == null) tr("Get PC code", "PC ka code lein") else tr("New code", "Naya code"),
            enabled = !busy) {
            busy = true; msg = ""
            scope.launch {
                val r = withContext(Dispatchers.IO) { CloudSync.pcCode() }
                // On failure getOrNull gives null, so a code shown earlier is cleared along with
                // the failure text.
                code = r.getOrNull(); if (r.isFailure) msg = failed; busy = false
            }
        }
        GhostButton(text = tr("Disconnect all PCs", "Saare PC hata dein"), color = warnRed) {
            busy = true; msg = ""
            scope.launch {
                val r = withContext(Dispatchers.IO) { CloudSync.pcRevoke() }
                // Whatever the revoke result, the shown code is cleared. On success, the returned
                // value is put in front of the "disconnected" text. On failure, only the failure
                // text for disconnecting is shown.
                msg = r.getOrNull()?.let { "$it $disconnected" } ?: revokeFailed; code = null; busy = false
            }
        }
        if (msg.isNotEmpty()) Hint(msg)
    }
}
