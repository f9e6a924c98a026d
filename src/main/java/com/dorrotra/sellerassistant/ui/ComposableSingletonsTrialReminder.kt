/*
 * Holds fixed composable lambdas for the trial reminder's title, message and button labels, built
 * once so callers reuse the same instances. Each lambda passes an English and a second string to
 * tr, and button labels also set a color.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static composable contents shared by the trial reminder dialogs
internal object ComposableSingletonsTrialReminder {
    /**
     * The RowScope receiver lets this fill a Material3 button's content slot, which lays out as a
     * Row.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Close", "Band karein"), color = muted)
    }

    val addKeyTitle: @Composable () -> Unit = {
        Text(tr("Add your key", "Apni key lagayein"), fontWeight = FontWeight.Black)
    }

    /**
     * Gold and bold make this label stand out from the muted Close and Later labels.
     */
    val buyKeyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            tr("Buy a key on WhatsApp", "WhatsApp par key lein"),
            color = gold,
            fontWeight = FontWeight.Bold
        )
    }

    val laterButtonLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Later", "Baad mein"), color = muted)
    }

    /**
     * No color or weight is set, so this text takes its style from the surrounding content.
     */
    val trialEndingMessage: @Composable () -> Unit = {
        Text(
            tr(
                "After the trial the app locks until you add a key. Your data stays safe. Buy a key now so your work does not stop.",
                "Trial ke baad key lagane tak app band ho jaye gi. Aap ka data mehfooz rahe ga. Abhi key le lein taake kaam na ruke."
            )
        )
    }
}
