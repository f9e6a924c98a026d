package com.dorrotra.sellerassistant.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.CloudSync
import com.dorrotra.sellerassistant.Expense
import com.dorrotra.sellerassistant.Lang
import com.dorrotra.sellerassistant.Ledger
import com.dorrotra.sellerassistant.Period
import com.dorrotra.sellerassistant.Sale
import com.dorrotra.sellerassistant.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

private val hisaabDay = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/**
 * The Business tab: new sale, new expense, dashboard and the full list. [screen] is held by the
 * caller so the chosen page survives tab switches.
 */
@Composable
fun HisaabScreen(screen: String, onScreen: (String) -> Unit, onOpenPage: (String) -> Unit) {
    // Website orders are pulled each time the Business tab opens.
    LaunchedEffect(Unit) { if (Store.settings.value.cloudOn) pullWebOrders() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(Modifier.padding(top = 12.dp), Arrangement.spacedBy(6.dp), Arrangement.spacedBy(6.dp)) {
            Chip(tr("New sale", "Nayi sale"), screen == "sale") { onScreen("sale") }
            Chip(tr("Expense", "Kharcha"), screen == "exp") { onScreen("exp") }
            Chip(tr("Dashboard", "Dashboard"), screen == "dash") { onScreen("dash") }
            Chip(tr("All", "Sab"), screen == "list") { onScreen("list") }
            Chip(tr("Customers", "Customers"), false) { onOpenPage("customers") }
            Chip(tr("Products", "Products"), false) { onOpenPage("products") }
        }
        AnimatedContent(screen, Modifier.weight(1f), label = "hisaab", content = hisaabTabContent)
    }
}

@Composable
private fun FormColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

/** A date button with the picker; [day] is a UTC-midnight date, 0 for today. */
@Composable
private fun DateField(day: Long, onDay: (Long) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val shown = if (day == 0L) Date() else Date(Ledger.atTimeOfDay(day, System.currentTimeMillis()))
    GhostButton(tr("Date: ", "Taareekh: ") + hisaabDay.format(shown), Modifier.fillMaxWidth()) { open = true }
    if (open) {
        val state = rememberDatePickerState(if (day == 0L) Ledger.utcDay(System.currentTimeMillis()) else day)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ state.selectedDateMillis?.let(onDay); open = false }, content = datePickerOkText) },
            dismissButton = { TextButton({ open = false }, content = datePickerCancelText) },
        ) { DatePicker(state, title = datePickerTitle) }
    }
}

@Composable
fun SaleForm() {
    val sales by Store.sales.collectAsState()
    val business by Store.business.collectAsState()
    var product by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pay by remember { mutableStateOf("Cash") }
    var months by remember { mutableStateOf(0) }
    var day by remember { mutableLongStateOf(0L) }
    var saved by remember { mutableStateOf(false) }
    val q = product.trim().lowercase()
    // Saved products matching what is typed; an exact pick hides the list.
    val matches = if (q.isEmpty()) emptyList() else business.products.filter { p ->
        p.name.lowercase().contains(q) || p.keywords.any { it.lowercase().contains(q) }
    }.filter { !it.name.equals(product.trim(), true) }.take(5)
    val amountRs = Ledger.parseRs(amount)
    val canSave = product.isNotBlank() && amountRs != null && amountRs > 0

    FormColumn {
        FdsCard {
            CardTitle(tr("New sale", "Nayi sale"))
            FdsField(product, { product = it; saved = false }, tr("Product", "Product"), singleLine = true, placeholder = "Netflix 1 Month")
            matches.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The saved price fills the amount, the last sale of it the cost.
                        product = p.name
                        Ledger.parseRs(p.price)?.let { amount = it.toString() }
                        Ledger.lastFor(p.name, sales)?.let { cost = it.cost.toString() }
                    }.padding(vertical = 6.dp),
                ) {
                    Text(p.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(p.price, color = gold)
                }
            }
            FdsField(amount, { amount = it.filter(Char::isDigit) }, tr("Amount (Rs)", "Raqam (Rs)"), singleLine = true, numeric = true)
            FdsField(cost, { cost = it.filter(Char::isDigit) }, tr("Cost (Rs)", "Laagat (Rs)"), singleLine = true, numeric = true)
        }
        FdsCard {
            CardTitle(tr("Customer", "Customer"))
            FdsField(phone, {
                phone = it
                // A known number fills the name and email from that customer's last sale.
                sales.lastOrNull { s -> Ledger.samePhone(s.phone, it) }?.let { s ->
                    if (name.isBlank()) name = s.name
                    if (email.isBlank()) email = s.email
                }
            }, tr("Phone", "Phone"), singleLine = true, numeric = true, placeholder = "03001234567")
            FdsField(name, { name = it }, tr("Name", "Naam"), singleLine = true)
            FdsField(email, { email = it }, tr("Email", "Email"), singleLine = true)
        }
        FdsCard {
            CardTitle(tr("Paid with", "Payment"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Ledger.PAY_METHODS.forEach { m -> Chip(m, pay == m) { pay = m } }
            }
            CardTitle(tr("Duration", "Muddat"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Ledger.DURATIONS.forEach { m ->
                    Chip(if (m == 0) tr("No end", "Koi khatam nahi") else tr("$m months", "$m mahine"), months == m) { months = m }
                }
            }
            DateField(day) { day = it }
            if (months > 0) {
                Hint(tr("Ends on ", "Khatam ") + hisaabDay.format(Date(Ledger.addMonths(Ledger.atTimeOfDay(day, System.currentTimeMillis()), months))))
            }
        }
        GoldButton(tr("Save sale", "Sale save karein"), enabled = canSave) {
            val time = Ledger.atTimeOfDay(day, System.currentTimeMillis())
            val sale = Sale(
                UUID.randomUUID().toString(), time, phone.trim(), name.trim(), product.trim(), amountRs ?: 0,
                Ledger.parseRs(cost) ?: 0, pay, if (months > 0) Ledger.addMonths(time, months) else 0L, months,
                email = email.trim(),
            )
            Store.saveSales((Store.sales.value + sale).sortedWith(SaleTimeComparator()))
            product = ""; amount = ""; cost = ""; phone = ""; name = ""; email = ""; months = 0; day = 0L
            saved = true
        }
        if (saved) Text(tr("Sale saved.", "Sale save ho gayi."), color = okGreen, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ExpenseForm() {
    var category by remember { mutableStateOf(Ledger.EXPENSE_CATS.first()) }
    var note by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var paidWith by remember { mutableStateOf("") }
    var day by remember { mutableLongStateOf(0L) }
    var saved by remember { mutableStateOf(false) }
    val amountRs = Ledger.parseRs(amount)
    FormColumn {
        FdsCard {
            CardTitle(tr("New expense", "Naya kharcha"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Ledger.EXPENSE_CATS.forEach { c -> Chip(c, category == c) { category = c } }
            }
            FdsField(note, { note = it; saved = false }, tr("Note", "Tafseel"), singleLine = true)
            FdsField(amount, { amount = it.filter(Char::isDigit); saved = false }, tr("Amount (Rs)", "Raqam (Rs)"), singleLine = true, numeric = true)
            Hint(tr("Paid with", "Kis se diya"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Ledger.PAY_METHODS.forEach { m -> Chip(m, paidWith == m) { paidWith = if (paidWith == m) "" else m } }
            }
            DateField(day) { day = it }
        }
        GoldButton(tr("Save expense", "Kharcha save karein"), enabled = amountRs != null && amountRs > 0) {
            val e = Expense(
                UUID.randomUUID().toString(), Ledger.atTimeOfDay(day, System.currentTimeMillis()),
                category, note.trim(), amountRs ?: 0, paidWith,
            )
            Store.saveExpenses((Store.expenses.value + e).sortedWith(ExpenseTimeComparator()))
            note = ""; amount = ""; day = 0L
            saved = true
        }
        if (saved) Text(tr("Expense saved.", "Kharcha save ho gaya."), color = okGreen, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Dashboard() {
    val sales by Store.sales.collectAsState()
    val expenses by Store.expenses.collectAsState()
    val webOrders by Store.webOrders.collectAsState()
    val webNotIncome by Store.webNotIncome.collectAsState()
    val settings by Store.settings.collectAsState()
    val ctx = LocalContext.current
    val now = System.currentTimeMillis()
    var period by rememberSaveable { mutableStateOf(Period.TODAY) }
    val summary = remember(sales, expenses, webOrders, webNotIncome, period) { Ledger.summary(sales, expenses, period, now, webOrders) }
    val keys = remember(sales, expenses) { Ledger.monthKeys(sales, expenses, now) }
    var page by rememberSaveable { mutableStateOf(Ledger.monthKey(now)) }
    val month = remember(sales, expenses, webOrders, webNotIncome, page) { Ledger.monthSummary(sales, expenses, page, webOrders) }
    val due = remember(sales) { Ledger.renewalsDue(sales, now) }
    // The last six months: every sale and web order, and what counts as income.
    val bars = remember(keys, sales, expenses, webOrders, webNotIncome) {
        keys.takeLast(6).map { k ->
            val (s, e) = Ledger.monthRange(k)
            Triple(k, (sales + webOrders).filter { it.time in s until e }.sumOf { it.amount }, Ledger.monthSummary(sales, expenses, k, webOrders).revenue)
        }
    }

    FormColumn {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                Period.TODAY to tr("Today", "Aaj"), Period.WEEK to tr("7 days", "7 din"),
                Period.MONTH to tr("This month", "Is mahine"), Period.LAST_MONTH to tr("Last month", "Pichla mahina"),
            ).forEach { (p, label) -> Chip(label, period == p) { period = p } }
        }
        FdsCard(highlight = true) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Ring(
                    listOf(summary.cost.toFloat() to ChartBlue, summary.expenses.toFloat() to ChartRed,
                        summary.net.coerceAtLeast(0).toFloat() to ChartGreen),
                    96.dp, 12.dp,
                ) { Text("${summary.salesCount}", fontWeight = FontWeight.Black, fontSize = 20.sp) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LegendRow(gold, tr("Sales", "Sales"), Ledger.formatRs(summary.revenue))
                    LegendRow(ChartBlue.last(), tr("Cost", "Laagat"), Ledger.formatRs(summary.cost))
                    LegendRow(ChartRed.last(), tr("Expenses", "Kharche"), Ledger.formatRs(summary.expenses))
                    LegendRow(ChartGreen.last(), tr("Net profit", "Net munafa"), Ledger.formatRs(summary.net))
                }
            }
        }

        // Month pages, oldest to newest; the arrows move one month.
        FdsCard {
            val i = keys.indexOf(page).coerceAtLeast(0)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ page = keys[(i - 1).coerceAtLeast(0)] }, enabled = i > 0) { Text("◀", color = gold) }
                Text(monthLabel(page), Modifier.weight(1f), fontWeight = FontWeight.Black, fontSize = 17.sp)
                TextButton({ page = keys[(i + 1).coerceAtMost(keys.lastIndex)] }, enabled = i < keys.lastIndex) { Text("▶", color = gold) }
            }
            MonthBars(bars, page)
            Sparkline(Ledger.dailyRevenue(sales + Ledger.paidWeb(webOrders), page))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MiniRing(tr("Sales", "Sales"), Ledger.formatRs(month.revenue), {
                    PercentRing(if (month.revenue > 0) month.gross.toFloat() / month.revenue else 0f, ChartGold, 36.dp, 6.dp) {}
                }, Modifier.weight(1f))
                MiniRing(tr("Net", "Net"), Ledger.formatRs(month.net), {
                    PercentRing(if (month.revenue > 0) month.net.toFloat() / month.revenue else 0f, ChartGreen, 36.dp, 6.dp) {}
                }, Modifier.weight(1f))
            }
            if (month.topProducts.isNotEmpty()) Hint(tr("Top products", "Top products"))
            month.topProducts.forEach { (p, v) -> HBar(p.ifBlank { "—" }, v, month.topProducts.first().second) }
            if (month.expenseByCategory.isNotEmpty()) Hint(tr("Expenses by category", "Kharche qism ke hisaab se"))
            month.expenseByCategory.forEach { (c, v) -> HBar(c, v, month.expenseByCategory.first().second, ChartRed) }
        }

        FdsCard {
            CardTitle(tr("Renewals due (7 days)", "Renewals (7 din)"))
            if (due.isEmpty()) Hint(tr("No renewals in the next 7 days.", "Agle 7 din mein koi renewal nahi."))
            due.forEach { s ->
                Text("${s.name.ifBlank { s.phone }} · ${s.product}", fontWeight = FontWeight.Bold)
                Hint(tr("Ends ", "Khatam ") + hisaabDay.format(Date(s.endDate)) +
                    if (s.remindedAt > 0) " · " + tr("reminded ", "yaad dilaya ") + hisaabDay.format(Date(s.remindedAt)) else "")
                if (s.phone.isNotBlank()) {
                    GhostButton(tr("Send renewal on WhatsApp", "Renewal WhatsApp par bhejein"), color = okGreen) {
                        sendRenewal(ctx, s, s.phone, settings.shopName, settings.language ?: Lang.UR)
                    }
                }
            }
        }
        CloudCard()
    }
}

/** Backup now, restore (after a confirm), the Excel export and the files kept on the server. */
@Composable
private fun CloudCard() {
    val settings by Store.settings.collectAsState()
    val status by CloudSync.status.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var confirmRestore by remember { mutableStateOf(false) }
    var showFiles by remember { mutableStateOf(false) }
    val okBackup = tr("Backup done.", "Backup ho gaya.")
    val okRestore = tr("Data restored from the server.", "Server se data wapas aa gaya.")
    val okExcel = tr("Excel file saved.", "Excel file save ho gayi.")
    val failNet = tr("Couldn't reach the server.", "Server tak pohanch nahi saki.")
    val excelLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(XLSX)) { uri ->
        if (uri != null) scope.launch { saveExcelAndReport(ctx, uri, okExcel, failNet, msg) }
    }
    FdsCard {
        CardTitle(tr("Cloud backup", "Cloud backup"))
        if (!settings.cloudOn) {
            Hint(tr("Turn on server backup in Settings.", "Settings mein server backup ON karein."))
            return@FdsCard
        }
        val last = if (status.lastOk > 0) status.lastOk else settings.cloudLastOk
        Hint(tr("Last backup: ", "Aakhri backup: ") + if (last > 0) hisaabDay.format(Date(last)) else tr("never", "abhi nahi"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(tr("Back up now", "Abhi backup"), Modifier.weight(1f)) {
                scope.launch { pushCloudAndReport(okBackup, failNet, msg) }
            }
            GhostButton(tr("Restore", "Wapas laayein"), Modifier.weight(1f)) { confirmRestore = true }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(tr("Excel", "Excel"), Modifier.weight(1f)) { excelLauncher.launch("Hisaab.xlsx") }
            GhostButton(tr("Server files", "Server files"), Modifier.weight(1f)) { showFiles = !showFiles }
        }
        msg.value?.let { (m, ok) -> Text(m, color = if (ok) okGreen else warnRed, fontWeight = FontWeight.Bold) }
        if (showFiles) ServerFiles(failNet)
    }
    if (confirmRestore) {
        AlertDialog(
            onDismissRequest = { confirmRestore = false },
            confirmButton = {
                TextButton({
                    confirmRestore = false
                    scope.launch { restoreCloudAndReport(okRestore, failNet, msg) }
                }, content = restoreConfirmText)
            },
            dismissButton = { TextButton({ confirmRestore = false }, content = restoreCancelText) },
            title = restoreDialogTitle,
            text = restoreDialogMessage,
            containerColor = panel,
        )
    }
}

/** The .xlsx files kept on the server: upload one, list them, save one to the phone. */
@Composable
private fun ServerFiles(failNet: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf<List<CloudSync.ServerFile>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("" to true) }
    val saveMsg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var saving by remember { mutableStateOf("") }
    val okUp = tr("File uploaded.", "File upload ho gayi.")
    val notXlsx = tr("Only Excel (.xlsx) files up to 5 MB.", "Sirf Excel (.xlsx) files, 5 MB tak.")
    val okDown = tr("File saved.", "File save ho gayi.")
    LaunchedEffect(Unit) { serverFilesReload(scope, failNet, files, msg) }
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch { serverFilesPick(okUp, notXlsx, failNet, ctx, uri, busy, msg, scope, files) }
    }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(XLSX)) { uri ->
        if (uri != null) scope.launch { saveServerFileAs(saving, ctx, uri, okDown, failNet, saveMsg) }
    }
    GoldButton(if (busy.value) tr("Uploading…", "Upload ho rahi hai…") else tr("Upload an Excel file", "Excel file upload karein"), enabled = !busy.value) {
        upload.launch(arrayOf(XLSX, "application/octet-stream"))
    }
    if (msg.value.first.isNotEmpty()) Text(msg.value.first, color = if (msg.value.second) okGreen else warnRed)
    if (files.value.isEmpty()) Hint(tr("No files on the server yet.", "Server par abhi koi file nahi."))
    files.value.forEach { f ->
        Row(Modifier.fillMaxWidth().clickable { saving = f.name; save.launch(f.name) }.padding(vertical = 6.dp)) {
            Text(f.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text("⬇", color = gold, fontWeight = FontWeight.Black)
        }
    }
    saveMsg.value?.let { (m, ok) -> Text(m, color = if (ok) okGreen else warnRed) }
}

@Composable
fun LedgerList() {
    val sales by Store.sales.collectAsState()
    val expenses by Store.expenses.collectAsState()
    FormColumn {
        FdsCard {
            CardTitle(tr("Sales (${sales.size})", "Sales (${sales.size})"))
            if (sales.isEmpty()) Hint(tr("No sales yet.", "Abhi koi sale nahi."))
            sales.sortedWith(SaleTimeComparator().reversed()).forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(s.product, fontWeight = FontWeight.Bold)
                        Hint(hisaabDay.format(Date(s.time)) + " · " + s.name.ifBlank { s.phone } + " · " + s.payMethod)
                    }
                    Text(Ledger.formatRs(s.amount), color = okGreen, fontWeight = FontWeight.Bold)
                }
            }
        }
        FdsCard {
            CardTitle(tr("Expenses (${expenses.size})", "Kharche (${expenses.size})"))
            if (expenses.isEmpty()) Hint(tr("No expenses yet.", "Abhi koi kharcha nahi."))
            expenses.sortedWith(ExpenseTimeComparator().reversed()).forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(e.category, fontWeight = FontWeight.Bold)
                        Hint(hisaabDay.format(Date(e.time)) + if (e.note.isNotBlank()) " · " + e.note else "")
                    }
                    Text(Ledger.formatRs(e.amount), color = warnRed, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Brings back the data of an earlier install: email, then the emailed code, then restore. */
@Composable
fun RecoverDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sent = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val wait = remember { mutableStateOf(0) }
    val netErr = tr("Couldn't reach the server.", "Server tak pohanch nahi saki.")
    val errText = mapOf(
        "no_account" to tr("No backup was found for this email.", "Is email ka koi backup nahi mila."),
        "bad_code" to tr("This code is wrong.", "Code ghalat hai."),
        "code_expired" to tr("The code expired. Send it again.", "Code ka waqt khatam. Dobara bhejein."),
        "rate_limited" to tr("Too many tries. Wait an hour and try again.", "Bohat zyada koshishein. Ek ghanta baad try karein."),
    )
    LaunchedEffect(wait.value) { recoverWaitTick(wait) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(
                {
                    busy.value = true; err.value = ""
                    scope.launch { recoverSend(errText, netErr, { onDismiss() }, sent, email, code, busy, err) }
                },
                enabled = !busy.value && if (sent.value) code.value.length == 6 else email.value.contains("@"),
            ) {
                Text(if (sent.value) tr("Restore", "Wapas laayein") else tr("Send code", "Code bhejein"), color = gold, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            Row {
                TextButton({
                    openSupportWhatsApp(ctx, "Assalam o alaikum, mujhe purane data ka code chahiye: ${email.value.trim()}")
                }, content = whatsAppCodeText)
                TextButton({ if (!busy.value) onDismiss() }, content = codeDialogCancelText)
            }
        },
        title = oldDataBackTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FdsField(email.value, { email.value = it.trim(); sent.value = false }, tr("Email of the old account", "Purane account ki email"), singleLine = true)
                if (sent.value) {
                    Hint(tr("We emailed a 6-digit code to ${email.value}.", "${email.value} par 6 digit ka code bheja hai."))
                    FdsField(code.value, { code.value = it.filter(Char::isDigit).take(6) }, tr("Code", "Code"), singleLine = true, numeric = true)
                    TextButton({
                        busy.value = true
                        scope.launch { recoverStart(errText, netErr, email, busy, wait, err) }
                    }, enabled = !busy.value && wait.value == 0) {
                        Text(if (wait.value > 0) tr("Send again in ${wait.value}s", "${wait.value}s baad dobara") else tr("Send code again", "Code dobara bhejein"), color = gold)
                    }
                }
                if (err.value.isNotEmpty()) Text(err.value, color = warnRed)
            }
        },
        containerColor = panel,
    )
}
