/*
 * Builds the settings screen, where every control reads the shared settings snapshot from Store
 * and writes changes straight back through Store.updateSettings, so the screen recomposes from the
 * new state. Navigation to the backups and privacy pages goes through the caller's onOpen with a
 * route string. Deleting all data is guarded by a confirmation dialog held in local state.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorrotra.sellerassistant.Lang
import com.dorrotra.sellerassistant.Store

/**
 * The onOpen parameter defaults to a no-op, so the backup and privacy buttons do nothing unless
 * the caller supplies a handler that knows the "backups" and "privacy" routes.
 */
@Composable
fun SettingsPage(onBack: () -> Unit, onOpen: (String) -> Unit = {}) {
    // Collecting without an initial value means Store.settings is a StateFlow, and every
    // updateSettings call below recomposes this screen with the new snapshot.
    val settings by Store.settings.collectAsState()
    // The context is read here because LocalContext can only be read during composition, not
    // inside the click lambda that uses it.
    val ctx = LocalContext.current
    // The text is seeded from shopName only on first composition; later typing is kept locally and
    // is not re-read from the store.
    var name by remember { mutableStateOf(settings.shopName) }
    var confirmDelete by remember { mutableStateOf(false) }

    SubPage(tr("Settings", "Settings"), onBack) {
        // Language
        FdsCard {
            CardTitle(tr("Language / Zabaan", "Zabaan / Language"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip is selected when the stored language matches, and tapping one rewrites
                // only the language field through copy.
                Chip("Roman Urdu", settings.language == Lang.UR) { Store.updateSettings { s -> s.copy(language = Lang.UR) } }
                Chip("English", settings.language == Lang.EN) { Store.updateSettings { s -> s.copy(language = Lang.EN) } }
            }
            Hint(tr("Changes the app screens.", "App ki screens ki zabaan badalti hai."))
        }

        // Name
        FdsCard {
            CardTitle(tr("Name", "Naam"))
            FdsField(name, {
                name = it
                // The store gets the trimmed text while the field keeps the raw input, so typing
                // "Ali " keeps the space visible until the next letter is typed.
                Store.updateSettings { s -> s.copy(shopName = it.trim()) }
            }, placeholder = tr("Your name or shop name", "Aap ka naam ya dukaan ka naam"), singleLine = true)
        }

        // Help
        FdsCard {
            CardTitle(tr("Help", "Madad"))
            Hint(tr(
                "Questions, problems or want to know about FDS? Message us on WhatsApp.",
                "Sawal, masla, ya FDS ke baare mein jaanna hai? WhatsApp par message karein.",
            ))
            GhostButton(tr("Chat on WhatsApp", "WhatsApp par baat karein"), color = okGreen) {
                // The message text is fixed and is sent whichever language is selected.
                openSupportWhatsApp(ctx, "Assalam o alaikum FDS, mujhe FDS Business & Salary Manager mein madad chahiye.")
            }
        }

        // Cloud backup
        FdsCard {
            CardTitle(tr("FDS server backup", "FDS server backup"))
            // The switch only reflects settings.cloudOn. Toggling it writes the flag back to the
            // store, and PcLinkCard below receives the same flag.
            SwitchRow(
                tr("Back up to the FDS server", "FDS server pe backup"),
                on = settings.cloudOn,
                sub = tr(
                    "Sales, expenses, products and shop info. Download Excel any time.",
                    "Sales, kharche, products aur dukaan ki maloomat. Excel kabhi bhi download karein."
                ),
                onChange = { on -> Store.updateSettings { s -> s.copy(cloudOn = on) } },
            )
            // The address field appears only when a non-blank server URL is already stored.
            if (settings.cloudUrl.isNotBlank()) {
                var url by remember { mutableStateOf(settings.cloudUrl) }
                FdsField(url, {
                    // Unlike the name field, the local value is trimmed too, so typing "abc "
                    // shows "abc" at once.
                    url = it.trim()
                    Store.updateSettings { s -> s.copy(cloudUrl = it.trim()) }
                }, placeholder = tr("Server address (leave empty for FDS)", "Server address (FDS ke liye khaali chhor dein)"), singleLine = true, hint = "https://license.sellerapp.example/seller/api.php")
            }
        }

        // License / access
        LicenseCard()

        // Premium badge
        PremiumBadge()

        // Backups
        FdsCard {
            CardTitle(tr("Backups", "Backup"))
            Hint(tr(
                "Monthly backups stay on the server for one year, daily backups for 7 days. Download them and keep your own copy.",
                "Mahana backup server par ek saal, roz ke 7 din rehte hain. Download karke apni copy rakhein.",
            ))
            // This button hands the "backups" route to the caller rather than navigating itself.
            GoldButton(tr("Open my backups", "Mere backup kholein")) { onOpen("backups") }
        }

        // Open on your computer
        PcLinkCard(cloudOn = settings.cloudOn)

        // Privacy & reset
        FdsCard {
            CardTitle(tr("Privacy", "Privacy"))
            Hint(tr(
                "Your sales, expenses and budget stay on this phone. When server backup is on, they are also saved on the FDS server so you can restore them and open them on your PC. The app does not read your messages.",
                "Aap ki sales, kharche aur budget isi phone par rehte hain. Server backup ON ho to FDS server par bhi save hote hain, taake wapas la sakein aur PC par khol sakein. App aap ke messages nahi parhti.",
            ))
            GhostButton(tr("Read the privacy policy", "Privacy policy parhein"), color = gold) { onOpen("privacy") }
            GhostButton(tr("Delete all data", "Saara data mitayein"), color = warnRed) { confirmDelete = true }
        }

        Hint("FDS Business & Salary Manager · v1.4.0 · sellerapp.example")
    }

    if (confirmDelete) {
        // The dialog sits outside SubPage, so it is drawn over the page. Both confirming and
        // dismissing clear confirmDelete, and confirming also calls Store.deleteAll first.
        ConfirmDialog(
            title = tr("Delete all data?", "Saara data mita dein?"),
            message = tr(
                "All sales, expenses, budget and settings on this phone will be reset. This cannot be undone.",
                "Is phone ki saari sales, kharche, budget aur settings reset ho jayein gi. Yeh wapas nahi ho sakta."
            ),
            confirmLabel = tr("Delete", "Mitayein"),
            onConfirm = { Store.deleteAll(); confirmDelete = false },
            onDismiss = { confirmDelete = false },
        )
    }
}
