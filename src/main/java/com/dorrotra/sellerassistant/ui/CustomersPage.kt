/*
 * Lists customers built from both local sales and web orders, filtered by a saved search text, and
 * lets the seller open WhatsApp with a prefilled renewal reminder. CustomersPage reads three Store
 * flows, rebuilds the customer list only when sales or web orders change, and draws at most 300
 * cards. Each card's button calls sendRenewal, which builds the message and link, launches a view
 * intent, and then stamps remindedAt on the matching sale in Store.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.Lang
import com.dorrotra.sellerassistant.Ledger
import com.dorrotra.sellerassistant.Sale
import com.dorrotra.sellerassistant.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared by the card's end-date line and sendRenewal; the fixed English locale keeps month
 * abbreviations the same on every device.
 */
private val custDay = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)

@Composable
fun CustomersPage(onBack: () -> Unit) {
    val sales by Store.sales.collectAsState()
    val webOrders by Store.webOrders.collectAsState()
    val settings by Store.settings.collectAsState()
    val ctx = LocalContext.current
    // Ledger.customers gets sales and web orders joined into one list, so both count toward each
    // customer's totals.
    val customers = remember(sales, webOrders) { Ledger.customers(sales + webOrders) }
    // rememberSaveable keeps the search text across rotation and activity recreation.
    var q by rememberSaveable { mutableStateOf("") }
    val shown = remember(customers, q) { Ledger.searchCustomers(customers, q) }
    // This is read on each recomposition, so whether a sale has ended is judged at draw time and
    // never stored.
    val now = System.currentTimeMillis()

    SubPage(tr("Customers (${customers.size})", "Customers (${customers.size})"), onBack) {
        FdsField(q, { q = it }, tr("Search by name or email", "Naam ya email se dhoondein"),
            placeholder = "Ali / ali@gmail.com")
        if (q.isNotBlank()) Hint(tr("${shown.size} found", "${shown.size} mile"))
        if (customers.isEmpty()) Hint(
            tr("Customers appear here after your first sale.", "Pehli sale ke baad customers yahan nazar aayein ge.")
        )

        // Only the first 300 matches get cards, but the hint above still reports the full match
        // count.
        shown.take(300).forEach { c ->
            FdsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back from name to phone to email, so a card has a heading whenever
                        // any of the three is set.
                        val name = c.name.ifBlank { c.phone.ifBlank { c.email } }
                        Text(name, fontWeight = FontWeight.Bold)
                        if (c.phone.isNotBlank()) Text(c.phone, color = muted, fontSize = 13.sp)
                        if (c.email.isNotBlank()) Text(c.email, color = muted, fontSize = 13.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(Ledger.formatRs(c.total), color = gold, fontWeight = FontWeight.Black)
                        Text(tr("${c.orders} orders", "${c.orders} orders"), color = muted, fontSize = 12.sp)
                    }
                }
                val end = c.last.endDate
                // An endDate of 0 or less means no end was recorded, so no date is shown and the
                // card is never red. With end = 1000 and now = 2000, the text is red and reads
                // "ended".
                val expired = end > 0 && end < now
                Text(
                    c.last.product + if (end > 0) " · " + tr(if (end < now) "ended " else "ends ", "khatam ") + custDay.format(Date(end)) else "",
                    color = if (expired) warnRed else textMain, fontSize = 13.sp
                )
                if (c.phone.isNotBlank()) {
                    GhostButton(tr("Send renewal on WhatsApp", "Renewal WhatsApp par bhejein"), color = okGreen) {
                        // Lang.UR is used when settings hold no language.
                        sendRenewal(ctx, c.last, c.phone, settings.shopName, settings.language ?: Lang.UR)
                    }
                } else {
                    Hint(tr("No phone number saved, so WhatsApp is not available.", "Number save nahi, is liye WhatsApp nahi bhej sakte."))
                }
            }
        }
    }
}

/** Open WhatsApp with a prefilled renewal message, then stamp the sale's
 *  last reminder time. */
fun sendRenewal(ctx: Context, sale: Sale,
                phone: String, shop: String, lang: Lang) {
    // With no recorded end date, today's date is put into the message instead.
    val end = if (sale.endDate > 0) Date(sale.endDate) else Date()
    val msg = Ledger.reminderText(sale, shop.ifBlank { "FDS" }, lang, custDay.format(end))
    // Encoding the message keeps spaces and line breaks intact inside the text query parameter.
    val uri = Uri.parse("https://wa.me/${Ledger.waNumber(phone)}?text=${Uri.encode(msg)}")
    // runCatching swallows a failed launch, such as no app handling the link, and the stamp below
    // still runs.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // A sale not in Store.sales, such as one taken from web orders, gets no stamp and nothing is
    // saved.
    val exists = Store.sales.value.any { it.id == sale.id }
    if (exists) Store.saveSales(Store.sales.value.map {
        if (it.id == sale.id) it.copy(remindedAt = System.currentTimeMillis()) else it
    })
}
