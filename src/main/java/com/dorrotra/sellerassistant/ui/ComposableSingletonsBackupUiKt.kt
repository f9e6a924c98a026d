/*
 * Provides ready-made composable lambdas for a backup and data-keeping screen: two short labels
 * for row content and two blocks of column content. The row lambdas each emit one styled Text, and
 * the column lambdas emit a title, body text and hints. Nothing is shared between them and no call
 * order is needed; each lambda builds its text only when it is composed. The last block turns a
 * list of heading and body pairs into one card per pair, followed by a single footer hint.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Because each lambda is a val in an object, it is created once, and callers pass the same
 * instance on every recomposition instead of allocating a new one.
 */
internal object ComposableSingletonsBackupUiKt {
    /**
     * The RowScope receiver means this can only fill a slot that expects row content, such as a
     * Material3 button's content lambda. Bold weight and the gold color set it apart from the
     * muted label below.
     */
    internal val downloadNowButtonLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(
                tr("Download now", "Abhi download karein"),
                color = gold,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Uses only a color, with no weight change, so it reads as the secondary choice next to the
     * bold gold label.
     */
    internal val laterButtonLabel: @Composable (RowScope.() -> Unit) =
        { Text(tr("Later", "Baad mein"), color = muted) }

    /**
     * The retention periods (one year monthly, 7 days daily, removal after 31 January) are fixed
     * text, not computed values. The same facts appear again in keepSectionsContent, so a change
     * to them must be made in both places.
     */
    internal val serverKeepsCardContent: @Composable (ColumnScope.() -> Unit) =
        {
            CardTitle(tr("What the server keeps", "Server kya rakhta hai"))
            Text(
                tr(
                    "• Monthly backup: one file per month, kept for one year.\n" +
                        "• Daily backup: the last 7 days.\n" +
                        "• Last year's monthly backups are removed after 31 January.",
                    "• Mahana backup: har mahine ki ek file, ek saal tak.\n" +
                        "• Roz ka backup: aakhri 7 din.\n" +
                        "• Pichle saal ke mahana backup 31 January ke baad hata diye jate hain.",
                ),
                fontSize = 14.sp,
            )
            Hint(
                tr(
                    "Please download your backups from time to time and keep them on your phone or PC. You are responsible for keeping your own copy.",
                    "Apne backup waqt waqt par download karke apne phone ya PC mein rakhein. Apni copy rakhna aap ki zimmedari hai.",
                ),
            )
        }

    /**
     * The list of five Pairs, built with the infix to, is rebuilt on each composition of this
     * lambda because nothing here remembers it.
     */
    internal val keepSectionsContent: @Composable (ColumnScope.() -> Unit) =
        {
            val sections =
                listOf(
                    tr("What we keep", "Hum kya rakhte hain") to
                        tr(
                            "Your sales, expenses, products, customers' names, numbers and emails you enter, and your salary budget. They are saved on your phone and, when backup is on, on the Acme server in your own private folder. We do not read your messages or contacts.",
                            "Aap ki sales, kharche, products, jo naam, number aur email aap customers ke likhte hain, aur aap ka salary budget. Yeh aap ke phone par aur backup ON ho to Acme server par aap ke apne private folder mein save hote hain. Hum aap ke messages ya contacts nahi parhte.",
                        ),
                    tr("Why", "Kyun") to
                        tr(
                            "Only to back up your data, show it on your PC app, and make your Excel files. We never sell or share it.",
                            "Sirf aap ke data ka backup, PC app par dikhane aur Excel files banane ke liye. Hum yeh kabhi bechte ya kisi ko nahi dete.",
                        ),
                    tr("How long backups stay", "Backup kitni dair rehte hain") to
                        tr(
                            "Monthly backups stay for one year. Daily backups stay for 7 days. Last year's monthly backups are removed after 31 January. We remind you before that.",
                            "Mahana backup ek saal tak rehte hain. Roz ke backup 7 din. Pichle saal ke mahana backup 31 January ke baad hata diye jate hain. Us se pehle hum aap ko yaad dilate hain.",
                        ),
                    tr("Your responsibility", "Aap ki zimmedari") to
                        tr(
                            "You are advised and allowed to download your backups regularly and keep them on your own device. Acme Shop is not responsible for any loss of data that was not saved by you, for example after the server's keeping period ends, a lost phone, or deleted data.",
                            "Aap ko mashwara aur ijazat hai ke apne backup baqaida download karke apne device mein rakhein. Jo data aap ne khud save nahi kiya, us ke nuqsan ki zimmedari Acme Shop par nahi, maslan server ki muddat khatam hone ke baad, phone gum hone par, ya data mitaane par.",
                        ),
                    tr("Delete your data", "Apna data mitayein") to
                        tr(
                            "You can delete all data on the phone in Settings. To remove your server data, contact us on WhatsApp.",
                            "Phone ka saara data Settings se mita sakte hain. Server se data hatwane ke liye WhatsApp par rabta karein.",
                        ),
                )
            sections.forEach { (h, b) ->
                FdsCard {
                    // The destructured (h, b) are the first and second parts of each Pair. This
                    // gives five cards in list order, and the footer Hint after the loop appears
                    // once. Its text is a plain literal and is not passed through tr.
                    CardTitle(h)
                    Text(b, fontSize = 14.sp)
                }
            }
            Hint("Acme Shop · acmeshop.example")
        }
}
