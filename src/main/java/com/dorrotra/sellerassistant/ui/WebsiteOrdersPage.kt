/*
 * Builds the Compose screen that links a WooCommerce website to the app and shows the orders
 * pulled from it. WebsiteOrdersPage collects settings, orders, business products, last pull time
 * and sync status from Store and CloudSync flows, then composes ConnectWebsiteCard, a status card
 * with a refresh button, and WebOrdersList once any orders exist. Making a site key goes through a
 * confirm dialog that clears the shown key, runs CloudSync.createSiteKey on the IO dispatcher and
 * passes the result down to ConnectWebsiteCard for copying. WebOrdersList groups orders by
 * lowercased status to build filter chips and income toggles, which write back through
 * Store.setWebIncome, and webStatusLabel turns raw status strings into display labels.
 */
package com.dorrotra.sellerassistant.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.dorrotra.sellerassistant.CloudSync
import com.dorrotra.sellerassistant.Ledger
import com.dorrotra.sellerassistant.Sale
import com.dorrotra.sellerassistant.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used twice in ConnectWebsiteCard: as the target of the download intent and as visible text, so
 * the user can open the same address elsewhere.
 */
private const val PLUGIN_URL = "https://downloads.example/seller/plugin"

/**
 * Matching is on the lowercased status, so "Completed" and "completed" get the same label.
 * Unlisted statuses fall to the else branch, which keeps the original case, swaps dashes for
 * spaces and capitalises only the first character: "ready-to-ship" becomes "Ready to ship". A
 * blank status gets the unknown label.
 */
@Composable
fun webStatusLabel(st: String): String =
    when (st.lowercase()) {
        "completed" -> tr("Completed", "Mukammal")
        "processing" -> tr("Processing", "Jari")
        "payment-received" -> tr("Payment received", "Payment mil gayi")
        "pending" -> tr("Pending payment", "Payment baqi")
        "failed" -> tr("Failed", "Nakaam")
        "on-hold" -> tr("On hold", "Ruka hua")
        "cancelled" -> tr("Cancelled", "Cancel")
        "refunded" -> tr("Refunded", "Wapas")
        "" -> tr("Unknown", "Pata nahi")
        else -> st.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }

/** Website (WooCommerce) orders, filterable by status, with per-status
 *  control over whether they count as income. */
@Composable
private fun WebOrdersList(list: List<Sale>) {
    // A null filter means all orders are shown; otherwise it holds a lowercased status key taken
    // from grouped.
    var filter by remember { mutableStateOf<String?>(null) }
    val df = remember { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) }
    // Recomputed only when a different list instance arrives. Statuses that differ only in case
    // share a group, and groups are ordered by size, largest first: two "completed" and one
    // "Pending" give [("completed", 2), ("pending", 1)].
    val grouped = remember(list) {
        list.groupBy { it.status.lowercase() }
            .toList().sortedByDescending { it.second.size }
    }
    // Applies the same lowercasing as grouped, so a chip's key matches its orders, then sorts
    // newest first; the take(150) further down relies on this order.
    val shown = remember(list, filter) {
        list.filter { filter == null || it.status.lowercase() == filter }
            .sortedByDescending { it.time }
    }
    FdsCard {
        CardTitle(tr("Website orders", "Website orders"))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The All chip counts the whole list, while each status chip below counts only its own
            // group, so the status counts add up to the All count.
            Chip(tr("All", "Sab") + " · ${list.size}", filter == null) { filter = null }
            grouped.forEach { (st, xs) ->
                Chip("${webStatusLabel(st)} · ${xs.size}", filter == st) {
                    filter = st
                }
            }
        }
        // The total covers only the filtered orders: a "pending" filter with orders of 500 and 700
        // sums to 1200 before Ledger.formatRs formats it.
        val total = shown.sumOf { it.amount }
        Text(
            tr("Total: ", "Kul: ") + Ledger.formatRs(total) + " · ${shown.size} " +
                tr("orders", "orders"),
            fontWeight = FontWeight.Bold,
        )
        // Collected on each recomposition, so a toggle written by Store.setWebIncome redraws the
        // chips below once the flow emits the new set.
        val notIncome = Store.webNotIncome.collectAsState().value
        Text(
            tr("Count in my Hisaab income:", "Hisaab ki aamdani mein ginein:"),
            fontWeight = FontWeight.Bold,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One toggle per status present in the list, reusing the size-sorted order of the
            // filter chips.
            grouped.forEach { (st, _) ->
                val counted = st.removePrefix("wc-") !in notIncome
                // The chip shows ✓ or ✕ and passes counted as its second argument. Tapping hands
                // Store.setWebIncome the status key and the inverse of the current counted value.
                Chip(
                    (if (counted) "✓ " else "✕ ") + webStatusLabel(st),
                    counted,
                ) { Store.setWebIncome(st, !counted) }
            }
        }
        Hint(
            tr(
                "✓ = counted as income, ✕ = not counted. Tap to change.",
                "✓ = aamdani mein gina jayega, ✕ = nahi. Badalne ke liye tap karein.",
            ),
        )
        // Because shown is sorted by time descending, the first 150 entries are the newest ones.
        // Longer lists are cut here, and the hint after the loop tells the user so.
        shown.take(150).forEach { s ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets this column take the remaining width, so the amount on the right
                // keeps its size while long product or customer text is clipped to a single line.
                Column(Modifier.weight(1f)) {
                    Text(
                        s.product.ifBlank { "—" },
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // Falls back to the phone number when the customer name is blank.
                    val who = s.name.ifBlank { s.phone }
                    Text(
                        "${df.format(Date(s.time))} · $who · ${webStatusLabel(s.status)}",
                        color = muted, fontSize = 12.sp, maxLines = 1,
                    )
                }
                // The amount is drawn in okGreen when Ledger.isPaidWebStatus accepts the order's
                // status, otherwise in the muted color.
                Text(
                    Ledger.formatRs(s.amount),
                    color = if (Ledger.isPaidWebStatus(s.status)) okGreen else muted,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (shown.size > 150) {
            Hint(tr("Showing the newest 150.", "Sab se naye 150 dikh rahe hain."))
        }
    }
}

/** Connect a WooCommerce site and pull its products and orders.
 *  Products appear in Business → Products and the sale product search. */
@Composable
fun WebsiteOrdersPage(onBack: () -> Unit) {
    val settings by Store.settings.collectAsState()
    val orders by Store.webOrders.collectAsState()
    val biz by Store.business.collectAsState()
    val lastPull by Store.webLastPulled.collectAsState()
    val web by CloudSync.webStatus.collectAsState()
    // Counts only products with a non-blank siteId, which this screen treats as products that came
    // from the website.
    val webProducts = biz.products.count { it.siteId.isNotBlank() }
    val scope = rememberCoroutineScope()

    // Keyed on the cloud address and token, so changing either resets the key to null and hides a
    // key made for the previous server.
    var siteKey by remember(settings.cloudUrl, settings.cloudToken) { mutableStateOf<String?>(null) }
    // Set by the connect button; while true the confirm dialog at the end of this function is
    // shown.
    var confirmRotate by remember { mutableStateOf(false) }
    // True while a new key is being created. It is combined with web.busy to disable both the
    // connect and refresh buttons, so neither can start during that request.
    var rotating by remember { mutableStateOf(false) }
    var keyCopied by remember { mutableStateOf(false) }
    val df = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH) }
    val title = tr("Website products & orders", "Website products aur orders")

    SubPage(title, onBack) {
        val cloudConfigured = settings.cloudOn
        // The card counts as connected once any website order or website product exists. This only
        // changes its wording and highlight; the connect button is still enabled when cloud backup
        // is on and nothing is busy.
        ConnectWebsiteCard(
            cloudOn = cloudConfigured,
            busy = web.busy || rotating,
            connected = orders.isNotEmpty() || webProducts > 0,
            siteKey = siteKey,
            copied = keyCopied,
            onConnect = { confirmRotate = true },
            onCopied = { keyCopied = true },
        )

        FdsCard {
            CardTitle(tr("${orders.size} website orders", "${orders.size} website orders"))
            Text(tr("$webProducts website products", "$webProducts website products"))
            Hint(
                tr(
                    "Products appear automatically in Business → Products and in the sale product search.",
                    "Products khud Business → Products aur sale ki product search mein aa jate hain.",
                ),
            )
            // A lastPull of zero or below is shown as never pulled, not as a formatted date.
            Hint(
                tr("Last pulled: ", "Aakhri dafa laaye: ") +
                    (if (lastPull > 0) df.format(Date(lastPull))
                    else tr("Never", "Abhi nahi")),
            )
            Hint(
                tr(
                    "Orders refresh when Accounts opens and every 10 minutes while the app is open, with cloud backup on.",
                    "Cloud backup chalu ho to Hisaab khulne par aur app khuli hone par har 10 minute mein orders aate hain.",
                ),
            )
            if (!cloudConfigured) {
                Text(
                    tr(
                        "Turn on Acme server backup in Settings to connect and refresh your website orders.",
                        "Website jorne aur orders lane ke liye Settings mein Acme server backup chalu karein.",
                    ),
                    color = gold,
                )
            }
            if (web.busy) Hint(tr("Contacting the server…", "Server se rabta ho raha hai…"))
            // The error text "server_update_required" gets its own message about the server
            // version; any other non-empty error gets the generic retry message.
            if (web.error.isNotEmpty()) {
                Text(
                    if (web.error == "server_update_required") {
                        tr(
                            "The server needs Seller Cloud 1.1.0 for website orders. Your saved orders are unchanged.",
                            "Website orders ke liye server par Seller Cloud 1.1.0 chahiye. Save hue orders mehfooz hain.",
                        )
                    } else {
                        tr(
                            "Could not complete the request. Check your internet, server address and server version, then try again.",
                            "Kaam poora nahi hua. Internet, server address aur server version check kar ke dobara koshish karein.",
                        )
                    },
                    color = warnRed,
                )
            }
            // Launched in the composition's scope, so the pull is cancelled if the page leaves
            // composition before it finishes.
            GoldButton(
                text = tr("Refresh products and orders", "Products aur orders abhi laayein"),
                enabled = cloudConfigured && !web.busy && !rotating,
                onClick = { scope.launch { pullWebOrders() } },
            )
        }

        // With no orders the list card is skipped entirely, not shown empty.
        if (orders.isNotEmpty()) WebOrdersList(orders)
    }

    // Composed outside SubPage, after its content.
    if (confirmRotate) {
        ConfirmDialog(
            title = tr("Make a new website key?", "Nayi website key banayein?"),
            message = tr(
                "The website using the old key will stop sending orders until you paste the new key there.",
                "Purani key wali website orders bhejna band kar de gi jab tak wahan nayi key na lagayein.",
            ),
            confirmLabel = tr("Make key", "Key banayein"),
            onConfirm = {
                confirmRotate = false
                rotating = true
                siteKey = null
                keyCopied = false
                scope.launch {
                    // The key is requested on the IO dispatcher and the result is assigned back on
                    // the composition's coroutine. Earlier in this handler the old key and the
                    // copied flag are cleared, so a stale key or copied hint never stays visible
                    // while the new one is pending.
                    siteKey = withContext(Dispatchers.IO) { CloudSync.createSiteKey() }
                    rotating = false
                }
            },
            onDismiss = { confirmRotate = false },
        )
    }
}

@Composable
private fun ConnectWebsiteCard(
    cloudOn: Boolean,
    busy: Boolean,
    connected: Boolean,
    siteKey: String?,
    copied: Boolean,
    onConnect: () -> Unit,
    onCopied: () -> Unit,
) {
    val ctx = LocalContext.current
    // The card is highlighted only while no website data has arrived yet.
    FdsCard(highlight = !connected) {
        CardTitle(tr("🌐 Connect your WooCommerce website", "🌐 Apni WooCommerce website jorein"))
        if (connected) {
            Text(
                tr(
                    "✓ Your website is connected. Make a new key only if you change website or plugin.",
                    "✓ Aap ki website juri hui hai. Nayi key sirf tab banayein jab website ya plugin badlein.",
                ),
                color = okGreen,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            tr(
                "Creating a new key disconnects the website using the old key. Keep the new key private.",
                "Nayi key banane se purani key wali website ka rabta band ho jaye ga. Nayi key mehfooz rakhein.",
            ),
            color = gold,
        )

        GoldButton(
            text = tr("Connect website (make key)", "Website jorein (key banayein)"),
            enabled = cloudOn && !busy,
            onClick = onConnect,
        )

        // The key shows only while cloud backup is on and a key is held. It lives in the caller's
        // remembered state, so leaving the page loses it, as the hint below warns.
        if (cloudOn && siteKey != null) {
            Hint(tr("Site key (copy it before leaving this page)", "Site key (page chhorne se pehle copy karein)"))
            Text(siteKey)
            GhostButton(tr("Copy key", "Key copy karein"), color = gold) {
                val clip = ClipData.newPlainText("Acme site key", siteKey)
                // From API 33 the clip is flagged with the platform's sensitive-content extra,
                // which tells the system to hide the copied text in its clipboard preview; older
                // versions get a plain clip.
                if (Build.VERSION.SDK_INT >= 33) {
                    clip.description.extras = PersistableBundle().apply {
                        putBoolean("android.content.extra.IS_SENSITIVE", true)
                    }
                }
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(clip)
                // Runs after setPrimaryClip, so the copied hint appears only once the clipboard
                // call has returned.
                onCopied()
            }
            if (copied) Hint(tr("Key copied.", "Key copy ho gayi."))
        }

        Hint(
            tr(
                "Step 1: download the free Acme Seller Connect plugin (zip file).",
                "Qadam 1: free Acme Seller Connect plugin (zip file) download karein.",
            ),
        )
        GhostButton(tr("Download plugin", "Plugin download karein"), color = gold) {
            // runCatching discards any exception from startActivity, for example when no app can
            // open the link, so the tap then does nothing. NEW_TASK lets the intent start from a
            // context that is not an Activity.
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(PLUGIN_URL))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        Hint(
            tr(
                "Step 2: WordPress → Plugins → Add New → Upload Plugin → choose the zip → Install → Activate.",
                "Qadam 2: WordPress → Plugins → Add New → Upload Plugin → zip chunein → Install → Activate.",
            ),
        )
        Hint(
            tr(
                "Step 3: WooCommerce → Acme Seller Connect → paste the site key → Save.",
                "Qadam 3: WooCommerce → Acme Seller Connect → site key paste karein → Save.",
            ),
        )
        Hint(
            tr(
                "Plugin download link (you can also open it on your computer):",
                "Plugin ka link (computer par bhi khol sakte hain):",
            ),
        )
        Text(PLUGIN_URL)
    }
}
