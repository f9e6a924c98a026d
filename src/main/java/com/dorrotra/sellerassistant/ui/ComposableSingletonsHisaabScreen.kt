/*
 * Top-level values hold composable content lambdas, so each lambda is created once and can be
 * passed as a slot to animated content, date pickers and dialogs. hisaabTabContent gets a tab key
 * from its AnimatedContentScope and shows the matching form or view, pinned to the top start of a
 * full-size box. Every other value shows a single Text whose string comes from tr, given an
 * English phrase and a second-language phrase. Confirm labels are bold in gold or okGreen, while
 * cancel labels and the picker title use muted.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable content lambdas used by the Hisaab screen: the tab content,
 * the date picker texts, the restore dialog texts and the code dialog buttons.
 */
internal val hisaabTabContent: @Composable AnimatedContentScope.(String) -> Unit = { screen ->
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Any unknown tab key falls back to the ledger list.
                        when (screen) {
                            "sale" -> SaleForm()
                            "exp" -> ExpenseForm()
                            "dash" -> Dashboard()
                            else -> LedgerList()
                        }
                    }
}

/**
 * The RowScope receiver matches a button content slot, and bold gold sets this confirm label apart
 * from the muted cancel label.
 */
internal val datePickerOkText: @Composable RowScope.() -> Unit = {
    Text(
                            tr("OK", "Theek hai"),
                            color = gold,
                            fontWeight = FontWeight.Bold
                        )
}

/**
 * This cancel lambda is separate from restoreCancelText and codeDialogCancelText, so changing its
 * wording or colour leaves the other dialogs as they are.
 */
internal val datePickerCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel", "Wapas"), color = muted)
}

/**
 * The 24 dp start and 16 dp top padding are set on the Text itself, so the title's inset is
 * decided here and not by the caller.
 */
internal val datePickerTitle: @Composable () -> Unit = {
    Text(
                        tr("Pick the date", "Taareekh chunein"),
                        Modifier.padding(start = 24.dp, top = 16.dp),
                        color = muted
                    )
}

internal val restoreDialogTitle: @Composable () -> Unit = {
    Text(tr("Restore from server?", "Server se wapas laayein?"))
}

/**
 * Both phrases warn that local sales, expenses and products will be replaced, so a change to one
 * phrase should also be made to the other.
 */
internal val restoreDialogMessage: @Composable () -> Unit = {
    Text(
                    tr(
                        "Sales, expenses and products on this phone will be replaced with the server copy.",
                        "Is phone ki sales, kharche aur products server wali copy se badal jayein ge."
                    )
                )
}

/**
 * This uses the same bold gold style as the date picker's OK label, so confirm actions look alike.
 */
internal val restoreConfirmText: @Composable RowScope.() -> Unit = {
    Text(
                    tr("Restore", "Wapas laayein"),
                    color = gold,
                    fontWeight = FontWeight.Bold
                )
}

internal val restoreCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel", "Wapas"), color = muted)
}

internal val oldDataBackTitle: @Composable () -> Unit = {
    Text(tr("Old data back", "Purana data wapas"))
}

/**
 * This action label uses okGreen instead of gold, but it is still bold like the other confirm
 * labels.
 */
internal val whatsAppCodeText: @Composable RowScope.() -> Unit = {
    Text(
                        tr("Get the code on WhatsApp", "WhatsApp par code lein"),
                        color = okGreen,
                        fontWeight = FontWeight.Bold
                    )
}

/**
 * This uses the same muted style as the other cancel labels.
 */
internal val codeDialogCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel", "Wapas"), color = muted)
}
