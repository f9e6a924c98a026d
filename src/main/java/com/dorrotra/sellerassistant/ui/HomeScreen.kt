/*
 * Draws the app's home screen: a header with the shop name and support buttons, a two-way switch
 * between a business view and a salary view, the chosen view's summary card and shortcuts, and a
 * WhatsApp help card. The selected view comes from Store.homeMode and is changed only through
 * Store.setHomeMode. Each view reads its own Store flows and recomputes its totals through Ledger
 * or Budget when those flows emit. The screen does no navigation itself: taps that leave it call
 * the lambdas passed in, often with a route string such as "sale" or "website", while the support
 * buttons open a wa.me link directly.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrotra.sellerassistant.Budget
import com.dorrotra.sellerassistant.Ledger
import com.dorrotra.sellerassistant.Period
import com.dorrotra.sellerassistant.Store

@Composable
fun HomeScreen(onOpenSettings: () -> Unit, onBusiness: (String) -> Unit, onSalary: () -> Unit, onOpenPage: (String) -> Unit) {
    // collectAsState without an initial value works on a StateFlow, so mode and s start from the
    // flow's current value, and each new emission recomposes the screen.
    val mode by Store.homeMode.collectAsState()
    val s by Store.settings.collectAsState()
    val ctx = LocalContext.current
    // Shared by both support buttons below, so the header icon and the help card send the same
    // prefilled message.
    val supportLine = tr(
        "Hi Acme, I need help with Acme Business & Salary Manager.",
        "Assalam o alaikum Acme, mujhe Acme Business & Salary Manager mein madad chahiye."
    )
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // weight(1f) lets the title column take whatever width is left after the two fixed-size
        // icon buttons.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BrandTitle(size = 21)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Blank or whitespace-only shop names are skipped, which leaves only the badge
                    // in this row.
                    if (s.shopName.isNotBlank()) Text(s.shopName, color = muted, fontSize = 13.sp)
                    PremiumBadge()
                }
            }
            IconButton(onClick = { openSupportWhatsApp(ctx, supportLine) }) { Icon(Icons.Filled.Call, null, tint = okGreen) }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, null, tint = muted) }
        }

        // Business / salary mode switch
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each button is selected when mode equals its literal string, and tapping it writes
            // that same string back. The "salary" string must match the one tested in
            // AnimatedContent below.
            ModeButton(
                icon = Icons.Filled.ShoppingCart,
                title = tr("Business", "Business"),
                sub = tr("Sales, expenses, website", "Sales, kharche, website"),
                selected = mode == "business",
                modifier = Modifier.weight(1f)
            ) { Store.setHomeMode("business") }
            ModeButton(
                icon = Icons.Filled.AccountBox,
                title = tr("Salary", "Salary"),
                sub = tr("Salary and home budget", "Tankhwah aur ghar ka budget"),
                selected = mode == "salary",
                modifier = Modifier.weight(1f)
            ) { Store.setHomeMode("salary") }
        }

        // Cross-fades between the two views whenever mode changes: the new view fades in over 260
        // ms while the old one fades out over 160 ms. The content lambda draws from m, the state
        // being shown, rather than from mode, so the outgoing view keeps its own content during
        // the fade.
        AnimatedContent(
            targetState = mode,
            transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(160)) },
            label = "home"
        ) { m ->
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Only the exact value "salary" selects the salary view; "business" and any other
                // string fall through to the business view.
                if (m == "salary") {
                    SalaryHome(onSalary = onSalary)
                } else {
                    BusinessHome(onBusiness, onOpenPage)
                }
            }
        }

        // Offers the same WhatsApp action as the header's Call icon, here as a full-width button.
        FdsCard {
            CardTitle(tr("Need help?", "Madad chahiye?"), Icons.Filled.Call)
            Hint(tr(
                "Questions about the app, or want to know more about Acme? Message us on WhatsApp.",
                "App ke baare mein sawal hai, ya Acme ke baare mein jaanna chahte hain? WhatsApp par message karein."
            ))
            GhostButton(tr("Chat on WhatsApp", "WhatsApp par baat karein"), Modifier.fillMaxWidth(), color = okGreen) {
                openSupportWhatsApp(ctx, supportLine)
            }
        }
    }
}

const val SUPPORT_WHATSAPP = "920000000000"

/**
 * Builds a wa.me chat link with text as the prefilled message. Uri.encode percent-encodes the
 * text, so the "&" in the support line becomes %26 instead of ending the text parameter, and
 * spaces become %20.
 */
fun openSupportWhatsApp(ctx: Context, text: String) {
    val uri = Uri.parse("https://wa.me/$SUPPORT_WHATSAPP?text=" + Uri.encode(text))
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity. runCatching
    // drops any failure, such as no installed app being able to open the link, so the tap then
    // does nothing instead of crashing.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
private fun ModeButton(
    icon: ImageVector, title: String, sub: String,
    selected: Boolean, modifier: Modifier, onClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    // The background animates over 240 ms between gold and panel each time selected flips.
    val bg by animateColorAsState(if (selected) gold else panel, tween(240))
    // One interaction source feeds both pressScale and clickable, so the press events of this
    // button reach the scale effect. indication = null turns off the default ripple, which leaves
    // the scale as the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .pressScale(interaction)
            .clip(shape)
            .background(bg)
            .border(1.dp, if (selected) gold else line, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Icon disc: a translucent onGold circle on the gold card when selected, and panel2
        // otherwise. The icon tint switches to match.
        Box(
            Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(if (selected) onGold.copy(alpha = 0.22f) else panel2),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = if (selected) onGold else gold)
        }
        Text(title, color = if (selected) onGold else textMain, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(sub, color = if (selected) onGold.copy(alpha = 0.85f) else muted, fontSize = 12.sp, maxLines = 2)
    }
}

/**
 * Business view: shows today's and this month's totals, action buttons, a license card, and tiles
 * for renewals, website orders, customers and products. It emits its items straight into the
 * caller's Column, so that Column's 14 dp spacing separates them.
 */
@Composable
private fun BusinessHome(
    onBusiness: (String) -> Unit, onOpenPage: (String) -> Unit
) {
    val sales by Store.sales.collectAsState()
    val webOrders by Store.webOrders.collectAsState()
    val expenses by Store.expenses.collectAsState()
    val webNotIncome by Store.webNotIncome.collectAsState()
    // now is read on every recomposition, but the remembered values below use only the lists as
    // keys. A change of day or month alone therefore does not recompute them.
    val now = System.currentTimeMillis()
    val today = remember(sales, webOrders, expenses, webNotIncome) { Ledger.summary(sales, expenses, Period.TODAY, now, webOrders) }
    val month = remember(sales, webOrders, expenses, webNotIncome) { Ledger.monthSummary(sales, expenses, Ledger.monthKey(now), webOrders) }
    val dueSoon = remember(sales) { Ledger.renewalsDue(sales, now) }
    // Keeps orders whose time falls in the same month key as now. webWaiting then counts those
    // whose status Ledger.isPaidWebStatus rejects. Example: five orders this month, two not paid,
    // gives "5 this month · 2 waiting" on the tile, with a warning border.
    val websiteMonth = remember(webOrders) { webOrders.filter { Ledger.monthKey(it.time) == Ledger.monthKey(now) } }
    val webWaiting = websiteMonth.count { !Ledger.isPaidWebStatus(it.status) }

    // Tapping anywhere on the highlighted summary card opens the "dash" route.
    FdsCard(highlight = true, onClick = { onBusiness("dash") }) {
        Text(tr("Today's sales", "Aaj ki sale"), color = muted, fontSize = 13.sp)
        Text(Ledger.formatRs(today.revenue), color = gold, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text(tr("${today.salesCount} sales today", "Aaj ${today.salesCount} sales"), fontSize = 13.sp)
        HorizontalDivider(color = line)
        Row(horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                Text(tr("This month", "Is mahine"), color = muted, fontSize = 12.sp)
                Text(Ledger.formatRs(month.revenue), fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text(tr("Net profit", "Net munafa"), color = muted, fontSize = 12.sp)
                // Shown in red only when the month's net is below zero; a net of exactly zero
                // shows green.
                Text(Ledger.formatRs(month.net), color = if (month.net < 0) warnRed else okGreen, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text(tr("Expenses", "Kharche"), color = muted, fontSize = 12.sp)
                Text(Ledger.formatRs(month.expenses), color = warnRed, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
        }
    }

    GoldButton(tr("+ New sale", "+ Nayi sale")) { onBusiness("sale") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        GhostButton(tr("Add expense", "Kharcha likhein"), Modifier.weight(1f), color = gold) { onBusiness("exp") }
        GhostButton(tr("All sales", "Saari sales"), Modifier.weight(1f), color = gold) { onBusiness("list") }
    }
    // The label depends on whether any website order exists at all, not only this month's. Both
    // labels open the "website" page.
    GhostButton(
        if (webOrders.isEmpty()) tr("🌐 Connect your website", "🌐 Apni website jorein")
        else tr("🌐 Website orders and connection", "🌐 Website orders aur connection"),
        Modifier.fillMaxWidth(),
        color = gold
    ) { onOpenPage("website") }

    LicenseCard()

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // warn is set whenever dueSoon has any entry, giving the tile a gold border and a gold
        // subtitle that shows the count.
        HomeTile(
            Icons.Filled.DateRange,
            tr("Renewals", "Renewals"),
            if (dueSoon.isEmpty()) tr("None in 7 days", "7 din mein koi nahi")
            else tr("${dueSoon.size} in 7 days", "7 din mein ${dueSoon.size}"),
            dueSoon.isNotEmpty(), Modifier.weight(1f)
        ) { onBusiness("dash") }
        // Three cases. With no orders ever, the tile shows a connect prompt. If any of this
        // month's orders are unpaid, it adds the waiting count. Otherwise it shows only the month
        // count, which is 0 when every order falls in an earlier month.
        HomeTile(
            Icons.Filled.Share,
            tr("Website orders", "Website orders"),
            if (webOrders.isEmpty()) tr("Connect your website", "Website jorein")
            else if (webWaiting > 0) tr("${websiteMonth.size} this month · $webWaiting waiting", "Is mahine ${websiteMonth.size} · $webWaiting baqi")
            else tr("${websiteMonth.size} this month", "Is mahine ${websiteMonth.size}"),
            webWaiting > 0, Modifier.weight(1f)
        ) { onOpenPage("website") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        HomeTile(
            Icons.Filled.AccountBox, tr("Customers", "Customers"),
            tr("Search, send renewal", "Dhoondein, renewal bhejein"), false, Modifier.weight(1f)
        ) { onOpenPage("customers") }
        HomeTile(
            Icons.Filled.ShoppingCart, tr("Products", "Products"),
            tr("Search, add, edit", "Dhoondein, daalein, badlein"), false, Modifier.weight(1f)
        ) { onOpenPage("products") }
    }
}

/**
 * Salary view: shows what is left of this month's money, with income, spent and per-day figures,
 * followed by two buttons that both call onSalary and the license card. Budget.month combines the
 * budget and plan flows for the current month key.
 */
@Composable
private fun SalaryHome(
    onSalary: () -> Unit
) {
    val budget by Store.budget.collectAsState()
    val plan by Store.budgetPlan.collectAsState()
    val now = System.currentTimeMillis()
    // Recomputed only when budget or plan emits. As in the business view, a change of month alone
    // does not refresh it.
    val month = remember(budget, plan) { Budget.month(budget, plan, Ledger.monthKey(now), now) }

    FdsCard(highlight = true, onClick = onSalary) {
        Text(tr("Left this month", "Is mahine bacha"), color = muted, fontSize = 13.sp)
        Text(
            Ledger.formatRs(month.left),
            color = if (month.left < 0) warnRed else okGreen,
            fontSize = 30.sp, fontWeight = FontWeight.Black
        )
        HorizontalDivider(color = line)
        Row(horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                Text(tr("Income", "Aamdani"), color = muted, fontSize = 12.sp)
                Text(Ledger.formatRs(month.income), fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text(tr("Spent", "Kharch"), color = muted, fontSize = 12.sp)
                Text(Ledger.formatRs(month.spent), color = gold, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Column(Modifier.weight(1f)) {
                Text(tr("Per day", "Roz ka"), color = muted, fontSize = 12.sp)
                Text(Ledger.formatRs(month.perDay), fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
        }
        // An income of zero gets a setup prompt instead of the days count. With income set, the
        // days line shows only while daysLeft is above zero, so no hint appears once it reaches
        // zero.
        if (month.income == 0L) {
            Hint(tr("Set your monthly salary to see what is left.", "Apni mahana tankhwah likhein, phir dikhe ga kitna bacha."))
        } else if (month.daysLeft > 0) {
            Hint(tr("${month.daysLeft} days left in this month.", "Is mahine ke ${month.daysLeft} din baqi."))
        }
    }

    GoldButton(tr("+ Add expense / income", "+ Kharcha / aamdani likhein")) { onSalary() }
    // A plan.salary of 0 counts as not yet set and changes only the label. Both labels, and the
    // gold button above, call the same onSalary.
    GhostButton(
        if (plan.salary == 0L) tr("Set my salary", "Apni tankhwah likhein")
        else tr("Salary and goals", "Tankhwah aur goal"),
        Modifier.fillMaxWidth(),
        color = gold
    ) { onSalary() }

    LicenseCard()
}

/**
 * Shortcut tile. warn swaps the plain line border for a half-transparent gold one and colours the
 * subtitle gold. Unlike ModeButton, the tile keeps the default clickable ripple and has no press
 * scale.
 */
@Composable
private fun HomeTile(icon: ImageVector, title: String, sub: String, warn: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier
            .clip(shape)
            .background(panel)
            .border(1.dp, if (warn) gold.copy(alpha = 0.5f) else line, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = gold)
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = if (warn) gold else muted, fontSize = 12.sp, maxLines = 2)
    }
}
