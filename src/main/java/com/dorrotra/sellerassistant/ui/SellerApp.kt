package com.dorrotra.sellerassistant.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.withStyle

import com.dorrotra.sellerassistant.Lang
import com.dorrotra.sellerassistant.License
import com.dorrotra.sellerassistant.Store

/**
 * Top of the app: on first run pick the language and the shop name,
 * then show the screens behind the license gate.
 */
@Composable
fun SellerApp() {
    val settings by Store.settings.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // While cloud is on, repeat the cloud work each time the app is started.
    LaunchedEffect(settings.cloudOn, settings.cloudUrl, lifecycleOwner) {
        if (settings.cloudOn) {
            // repeatOnLifecycle cancels periodicWebPull() when the app drops below STARTED and calls it
            // again on the next start. The effect is keyed on cloudOn and cloudUrl, so turning
            // cloud off or changing the URL cancels the running loop and starts it again only if
            // cloud is still on.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                periodicWebPull()
            }
        }
    }
    FdsTheme {
        when {
            // Only a null language takes this branch, so the !! on the next line runs only once a
            // language has been chosen.
            settings.language == null -> LanguagePicker()
            else -> CompositionLocalProvider(LocalLang provides settings.language!!) {
                when {
                    !settings.onboarded -> ShopNameStep()
                    else -> LicenseGate { MainShell() }
                }
            }
        }
    }
}

/** The two-tone app title. */
@Composable
fun BrandTitle(size: Int = 22) {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = gold, fontWeight = FontWeight.Black)) { append("Acme ") }
            withStyle(SpanStyle(color = textMain, fontWeight = FontWeight.ExtraBold)) { append("Business & Salary") }
        },
        fontSize = size.sp
    )
}

@Composable
private fun LanguagePicker() {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BrandTitle(26)
        Text("Manager", color = gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("Choose your language\nApni zabaan chunein", color = muted, fontSize = 18.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(36.dp))
        GoldButton("Roman Urdu") { Store.chooseFirstLanguage(Lang.UR) }
        Spacer(Modifier.height(12.dp))
        GhostButton("English", Modifier.fillMaxWidth()) { Store.chooseFirstLanguage(Lang.EN) }
        Spacer(Modifier.height(18.dp))
        Text("You can change this later in Settings.\nBaad mein Settings se badal sakte hain.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

/** First run: ask the shop name. It can be skipped. */
@Composable
private fun ShopNameStep() {
    // Seeded once from the stored shop name. rememberSaveable keeps the typed text across
    // configuration changes.
    var name by rememberSaveable { mutableStateOf(Store.settings.value.shopName) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        BrandTitle()
        Text(tr("Your name or shop name", "Aap ka naam ya dukaan ka naam"), style = MaterialTheme.typography.headlineSmall)
        Hint(tr("Shown on your home page and in your Excel files. Salaried people can write their own name.",
                "Home page aur Excel files par nazar aaye ga. Tankhwah wale apna naam likh sakte hain."))
        FdsField(name, { name = it }, tr("Name", "Naam"), singleLine = true, placeholder = "Acme Trading")
        // Continue stays disabled for a blank name and stores it trimmed. "Skip for now" sets
        // onboarded without touching shopName.
        GoldButton(tr("Continue", "Aage chalein"), enabled = name.isNotBlank()) {
            Store.updateSettings { it.copy(shopName = name.trim(), onboarded = true) }
        }
        Text(tr("Skip for now", "Abhi chhor dein"), color = muted,
            modifier = Modifier.align(Alignment.CenterHorizontally).clickable {
                Store.updateSettings { it.copy(onboarded = true) }
            }.padding(8.dp))
    }
}

/**
 * Home, Business and Salary & Budget tabs with a bottom bar. "openPage"
 * holds the name of a page open over the tabs ("" for none). BACK
 * closes that page first, then goes back to Home.
 */
@Composable
private fun MainShell() {
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // An empty string means no page is open over the tabs.
    var openPage by rememberSaveable { mutableStateOf("") }
    // The page HisaabScreen shows in the Business tab.
    var screen by rememberSaveable { mutableStateOf("sale") }

    // Only grab the BACK button when there is something open to close --
    // otherwise the system handles it normally.
    BackHandler(openPage.isNotEmpty() || tab != Tab.HOME) {
        when {
            // A page open over the tabs is closed before the tab returns to Home. BACK on Home
            // with no page open is never caught here.
            openPage.isNotEmpty() -> openPage = ""
            else -> tab = Tab.HOME
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
        AnimatedContent(
            targetState = openPage to tab,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                val (fromPage, fromTab) = initialState
                val (toPage, toTab) = targetState
                when {
                    // A page opens on top of the tabs -> rises in
                    fromPage.isEmpty() && toPage.isNotEmpty() ->
                        (slideInVertically(tween(320, easing = FastOutSlowInEasing)) { it / 6 } + fadeIn(tween(260))) togetherWith fadeOut(tween(160))
                    // A page closes -> the tabs reappear underneath
                    fromPage.isNotEmpty() && toPage.isEmpty() ->
                        fadeIn(tween(240)) togetherWith (slideOutVertically(tween(260)) { it / 6 } + fadeOut(tween(200)))
                    // Switching between the bottom tabs -> slide along with the
                    // tab order
                    else -> {
                        // An equal ordinal counts as forward, so moving between two pages over the
                        // same tab slides the same way as moving right. For a 400 px wide screen
                        // the new content enters from 80 px (it / 5) and the old content leaves by
                        // 80 px.
                        val forward = toTab.ordinal >= fromTab.ordinal
                        (slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { if (forward) it / 5 else -it / 5 } + fadeIn(tween(260))) togetherWith
                                (slideOutHorizontally(tween(240)) { if (forward) -it / 5 else it / 5 } + fadeOut(tween(180)))
                    }
                }
            },
            label = "screens"
        ) { (page, shownTab) ->
            Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                // "settings" must be matched before the general non-empty case; every other page
                // name goes to ToolPage.
                when {
                    page == "settings" -> SettingsPage(
                        onBack = { openPage = "" },
                        onOpen = { openPage = it }
                    )
                    page.isNotEmpty() -> ToolPage(
                        page,
                        onBack = { openPage = "" },
                        onOpen = { openPage = it }
                    )
                    shownTab == Tab.HOME -> HomeScreen(
                        onOpenSettings = { openPage = "settings" },
                        onBusiness = { screen = it; tab = Tab.BUSINESS },
                        onSalary = { tab = Tab.SALARY },
                        onOpenPage = { openPage = it }
                    )
                    // screen is held in MainShell, not in HisaabScreen, so the chosen Business
                    // page is kept across tab switches. HomeScreen's onBusiness sets it before
                    // switching to this tab.
                    shownTab == Tab.BUSINESS -> HisaabScreen(screen, { screen = it }) { openPage = it }
                    else -> SalaryScreen()
                }
            }
        }
        // Bottom tabs, hidden while a page is open so it can use the full
        // height.
        if (openPage.isEmpty()) {
            // The bar is removed while a page is open, so that page gets the full height under the
            // weighted content.
            BottomBar(tab) { tab = it }
        }
    }

    val oldData by License.oldData.collectAsState()
    var recovering by rememberSaveable { mutableStateOf(false) }
    // Every way out sets oldData to 0 and stores today under "olddata_day", the mark License
    // compares, so the offer stays away until the next day.
    fun closeOffer() {
        Store.setMark("olddata_day", java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(java.util.Date()))
        License.oldData.value = 0
    }
    // Old data was found: offer to recover it
    if (oldData > 0 && !recovering) {
        AlertDialog(
            onDismissRequest = { closeOffer() },
            confirmButton = { TextButton({ recovering = true }) { Text("OK") } },
            dismissButton = { TextButton({ closeOffer() }) { Text(tr("Later", "Baad mein")) } },
            title = { Text(tr("Old data found", "Purana data mila")) },
            text = { Text(tr("Data from an earlier install was found. Recover it now?", "Pichhli install ka data mila hai. Abhi wapas layein?")) },
            containerColor = panel
        )
    }
    // Once recovery starts, the offer above stays hidden while recovering is true. Closing the
    // dialog closes the offer too, so it does not come back after the dialog closes.
    if (recovering) RecoverDialog(onDismiss = {
        recovering = false
        closeOffer()
    })
    // Reminders are composed only when no recovery offer or recovery dialog is active.
    if (oldData == 0 && !recovering) {
        // The backup reminder is composed only when TrialReminderDialog() returns false. Its
        // action opens the "backups" page over the tabs.
        if (!TrialReminderDialog()) {
            BackupReminderDialog { openPage = "backups" }
        }
    }
}

/** The bottom strip with the three main tabs: Home, Business and Salary & Budget. */
@Composable
private fun BottomBar(tab: Tab, onSelect: (Tab) -> Unit) {
    val items = listOf(
        Triple(Tab.HOME, Icons.Filled.Home, tr("Home", "Home")),
        Triple(Tab.BUSINESS, Icons.Filled.ShoppingCart, tr("Business", "Business")),
        Triple(Tab.SALARY, Icons.Filled.AccountBox, tr("Salary & Budget", "Salary aur Budget"))
    )
    // Modifier order matters here. The ink background fills the strip behind the navigation bar
    // inset. The clip, panel colour and border then draw the rounded pill inside the 12/8 dp
    // padding, and the last 6 dp pads the items within it.
    Row(
        Modifier.fillMaxWidth().background(ink).navigationBarsPadding().padding(12.dp, 8.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        items.forEach { (item, icon, label) ->
            NavItem(icon, label, tab == item, Modifier.weight(1f)) { onSelect(item) }
        }
    }
}

/** One button in the bottom strip -- highlights with a gold pill when selected. */
@Composable
private fun NavItem(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val pillColor by animateColorAsState(if (selected) gold else Color.Transparent, tween(260))
    // A damping ratio of 0.4 is below 1, so the selected icon overshoots 1.18 slightly before
    // settling.
    val scale by animateFloatAsState(if (selected) 1.18f else 1f, spring(0.4f, 500f))
    // The same interaction source feeds pressScale and clickable, so the press effect follows the
    // touches that trigger onClick. The indication is null, so no ripple is drawn over the pill.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .background(pillColor)
            .clickable(interaction, null, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            icon, null, Modifier.size(22.dp).graphicsLayer { scaleX = scale; scaleY = scale },
            tint = if (selected) onGold else muted
        )
        Text(label, color = if (selected) onGold else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
