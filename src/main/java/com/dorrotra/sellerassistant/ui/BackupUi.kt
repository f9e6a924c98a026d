/*
 * Compose screens for keeping copies of the server's monthly backups. A reminder dialog appears
 * only while the cloud setting is on and a reminder is due. It records in the Store marks
 * "backup_month" and "backup_year_day" when the seller closed it, and those marks decide whether
 * it shows again. The backups page loads the server's month list once. Tapping a row saves that
 * file through a create-document picker, and the main button saves every listed file into a chosen
 * folder. Results appear as a coloured message. A privacy page wraps fixed content in the shared
 * sub-page frame.
 */
package com.dorrotra.sellerassistant.ui

import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.CloudSync
import com.dorrotra.sellerassistant.Store
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Once the FDS server is switched on: a reminder to save the backup. */
@Composable
fun BackupReminderDialog(onOpenBackups: () -> Unit) {
    val settings by Store.settings.collectAsState()
    // Because settings are collected as state, turning the cloud setting on later recomposes this
    // and lets the reminder run.
    if (!settings.cloudOn) return

    // Starts at NONE so nothing is drawn until the effect below has worked out which reminder is
    // due.
    val kind = remember { mutableStateOf(BackupReminder.Kind.NONE) }
    // Remembered so the date keys written on close match the date the reminder was computed for,
    // even across recompositions.
    val now = remember { Calendar.getInstance() }
    // Keyed on Unit, so the due check runs once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val due = BackupReminder.due(now, Store.mark("backup_month"),
            Store.mark("backup_year_day"))
        // An empty account turning the server on for the first time has no
        // earlier month to remind about: just record this month as done.
        if (due == BackupReminder.Kind.MONTH && Store.mark("backup_month").isEmpty()
            && Store.sales.value.isEmpty() && Store.budget.value.isEmpty()) {
            // Calendar.MONTH is zero-based, hence the +1: month index 3 is stored as "-04", giving
            // a yyyy-MM key.
            Store.setMark("backup_month", "%04d-%02d".format(
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1))
        } else {
            // Writing the state triggers a recomposition, which gets past the NONE check below and
            // shows the dialog.
            kind.value = due
        }
    }
    // While the reminder is not due, or has been closed, nothing is composed.
    if (kind.value == BackupReminder.Kind.NONE) return

    // Every way out of the dialog goes through here. The year-day mark is written only when
    // closing a YEAR reminder, so a monthly reminder never counts as the yearly one. The month
    // mark is always updated, and setting kind to NONE hides the dialog at once.
    fun close(day: String, month: String) {
        if (kind.value == BackupReminder.Kind.YEAR) Store.setMark("backup_year_day", day)
        Store.setMark("backup_month", month)
        kind.value = BackupReminder.Kind.NONE
    }
    val thisMonth = "%04d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
    // Extends the yyyy-MM key with the day, giving yyyy-MM-dd for the year-day mark.
    val today = thisMonth + "-%02d".format(now.get(Calendar.DAY_OF_MONTH))
    // The year value is also used to print the removal deadline as 31 January of the following
    // year.
    val year = BackupReminder.yearAtRisk(now)
    val prevLabel = monthLabel(BackupReminder.previousMonthKey(now))

    AlertDialog(
        onDismissRequest = { close(today, thisMonth) },
        confirmButton = { TextButton(onClick = { close(today, thisMonth); onOpenBackups() }) {
            Text(tr("Open backups", "Backup kholein"))
        } },
        dismissButton = { TextButton(onClick = { close(today, thisMonth) }) {
            Text(tr("Later", "Baad mein"))
        } },
        title = {
            Text(
                if (kind.value == BackupReminder.Kind.YEAR)
                    tr("Download your $year backup", "Apna $year ka backup download karein")
                else tr("Save your monthly backup", "Apna mahana backup save karein"),
                fontWeight = FontWeight.Black
            )
        },
        text = {
            Text(
                if (kind.value == BackupReminder.Kind.YEAR)
                    tr("The server keeps monthly backups for one year only. Your $year " +
                        "backups will be removed after 31 January ${year + 1}. If you have not " +
                        "saved them yet, download them now to your phone or PC.",
                        "Server mahana backup sirf ek saal rakhta hai. Aap ke $year ke backup " +
                            "31 January ${year + 1} ke baad hata diye jayein ge. Agar abhi tak " +
                            "save nahi kiye to abhi apne phone ya PC mein download kar lein.")
                else tr("Download your $prevLabel backup and keep it on your phone or PC. " +
                        "Old backups are removed from the server, so your own copy keeps " +
                        "your data safe.",
                        "Apna $prevLabel ka backup download karke apne phone ya PC mein rakh " +
                            "lein. Server se purane backup hata diye jate hain, is liye apni " +
                            "copy aap ka data mehfooz rakhti hai.")
            )
        },
        containerColor = panel
    )
}

/** The "Backups" page: lists the monthly backups on the server; each one can be
 *  saved to the device, or all of them at once into a folder. */
@Composable
fun BackupsPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means still loading. An empty list means no backups or a failed load. Each pair holds a
    // key shown as a month label and the server file to download.
    val months = remember { mutableStateOf<List<Pair<String, CloudSync.ServerFile>>?>(null) }
    // Text plus a success flag. The flag picks the green or red colour where it is shown.
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Carries the tapped file's name from the row click into the create-document result callback,
    // which has no other way to know which file was chosen.
    val selected = remember { mutableStateOf<String?>(null) }
    // While true, the folder button ignores taps and shows the saving label.
    val busy = remember { mutableStateOf(false) }
    // Pinned to English so month abbreviations do not follow the device language.
    val df = remember { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) }

    val failNet = tr("Couldn't reach the FDS server.", "FDS server tak pohanch nahi saki.")
    val okOne = tr("Backup saved on your device.", "Backup aap ke device par save ho gaya.")
    val okAll = tr("%d backups saved in the folder you chose.",
        "%d backup aap ke chune folder mein save ho gaye.")

    LaunchedEffect(Unit) {
        // Any failure from listMonths becomes null here, which the next line turns into an empty
        // list plus the network error.
        months.value = withContext(Dispatchers.IO) { CloudSync.listMonths().getOrNull() }
        if (months.value == null) { months.value = emptyList(); msg.value = failNet to false }
    }

    // The MIME type is the spreadsheet (.xlsx) type. The string passed to launch becomes the
    // suggested file name.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { uri ->
        val name = selected.value ?: return@rememberLauncherForActivityResult
        // Cleared before the cancel check, so a cancelled picker leaves no stale selection for the
        // next tap.
        selected.value = null
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { CloudSync.downloadMonth(name) }.getOrNull()
            // A failed download, a null stream (thrown by !!) or a failed write all end in the
            // same network-failure message.
            msg.value = if (bytes != null && runCatching {
                    ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                }.isSuccess) okOne to true else failNet to false
        }
    }
    // Back up every month, one file each, into a folder the seller picks.
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { tree ->
        val list = months.value ?: return@rememberLauncherForActivityResult
        if (tree == null) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                // Turns the picked tree into the document URI of its root, which createDocument
                // needs as the parent.
                val dir = DocumentsContract.buildDocumentUriUsingTree(
                    tree, DocumentsContract.getTreeDocumentId(tree))
                var n = 0
                // Each file is handled on its own. A failed download, create or write skips that
                // file and moves on, and only completed writes are counted.
                list.forEach { (_, f) ->
                    val bytes = CloudSync.downloadMonth(f.name).getOrNull() ?: return@forEach
                    val newFile = runCatching {
                        DocumentsContract.createDocument(
                            ctx.contentResolver, dir,
                            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", f.name)
                    }.getOrNull() ?: return@forEach
                    val wrote = runCatching {
                        ctx.contentResolver.openOutputStream(newFile)!!.use { it.write(bytes) }
                    }.isSuccess
                    if (wrote) n++
                }
                n
            }
            busy.value = false
            // Only the count is reported. If 5 months are listed and 2 downloads fail, the message
            // says 3 backups were saved. It shows the network error only when none were saved.
            msg.value = if (saved > 0) okAll.format(saved) to true else failNet to false
        }
    }

    SubPage(tr("Backups", "Backup"), onBack) {
        FdsCard(highlight = true, content = ComposableSingletonsBackupUiKt.serverKeepsCardContent)

        FdsCard {
            CardTitle(tr("Monthly backups", "Mahana backup"))
            val list = months.value
            when {
                list == null -> Hint(tr("Loading…", "Load ho raha hai…"))
                list.isEmpty() -> Hint(tr(
                    "No monthly backup yet. It is made after your next backup.",
                    "Abhi koi mahana backup nahi. Agle backup ke baad ban jaye ga."))
                else -> {
                    GoldButton(
                        if (busy.value) tr("Saving…", "Save ho raha hai…")
                        else tr("Save all months in a folder", "Saare mahine ek folder mein save karein")
                    ) {
                        // Passing null opens the folder picker without a starting location.
                        if (!busy.value) folderLauncher.launch(null)
                    }
                    list.forEach { (month, file) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(panel2)
                                .clickable {
                                    // Must be set before launching, because the result callback
                                    // returns early when no name is selected.
                                    selected.value = file.name
                                    createLauncher.launch(file.name)
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                // Month keys (yyyy-MM) show as a month label,
                                // anything else as the file name.
                                Text(if (month.length == 7) monthLabel(month) else file.name,
                                    fontWeight = FontWeight.Bold)
                                // file.time is passed to Date as epoch milliseconds. The size is
                                // shown in KB with one decimal, so 1536 bytes prints as "1.5 KB".
                                Text(tr("updated ", "update ") + df.format(Date(file.time)) +
                                    " · %.1f KB".format(file.size / 1024f),
                                    color = muted, fontSize = 12.sp)
                            }
                            Text("⬇", color = gold, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
            // The last result message stays under the list until another save replaces it.
            msg.value?.let { Text(it.first, color = if (it.second) okGreen else warnRed, fontWeight = FontWeight.Bold) }
        }

    }
}

/**
 * Shows fixed privacy content inside the same sub-page frame and back handling as the backups
 * page.
 */
@Composable
fun PrivacyPage(onBack: () -> Unit) {
    SubPage(tr("Privacy policy", "Privacy policy"), onBack, ComposableSingletonsBackupUiKt.keepSectionsContent)
}
