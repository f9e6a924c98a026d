package com.dorrotra.sellerassistant.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.Lang

// The app's colours: a cream page, white panels, gold for actions.
val ink = Color(0xFFFBF6EC)
val panel = Color(0xFFFFFFFF)
val panel2 = Color(0xFFF3EADB)
val line = Color(0xFFE6D9C2)
val gold = Color(0xFFC98712)
val gold2 = Color(0xFFF5B921)
val onGold = Color(0xFF2A1E05)
val textMain = Color(0xFF1F1A12)
val muted = Color(0xFF7A6E5D)
val okGreen = Color(0xFF16A34A)
val warnRed = Color(0xFFDC2626)

/** The language of the screens, provided by SellerApp once one is chosen. */
val LocalLang = staticCompositionLocalOf { Lang.EN }

/** Picks the English or the Roman Urdu text for the current screen language. */
@Composable
fun tr(en: String, ur: String): String = if (LocalLang.current == Lang.UR) ur else en

@Composable
fun FdsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = gold, onPrimary = onGold, background = ink, onBackground = textMain,
            surface = panel, onSurface = textMain, surfaceVariant = panel2, outline = line,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = ink, contentColor = textMain) { content() }
    }
}

/** Shrinks a little while [interaction] is pressed. */
@Composable
fun Modifier.pressScale(interaction: MutableInteractionSource): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "press")
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

@Composable
fun GoldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick, Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = gold, contentColor = onGold,
            disabledContainerColor = panel2, disabledContentColor = muted),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, color: Color = gold, onClick: () -> Unit) {
    OutlinedButton(
        onClick, modifier, shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, color),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun FdsField(
    value: String,
    onChange: (String) -> Unit,
    label: String = "",
    placeholder: String = "",
    singleLine: Boolean = false,
    numeric: Boolean = false,
    hint: String = "",
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = if (label.isEmpty()) null else ({ Text(label) }),
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder, color = muted) }),
        supportingText = if (hint.isEmpty()) null else ({ Text(hint, color = muted) }),
        singleLine = singleLine,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = gold, unfocusedBorderColor = line, focusedLabelColor = gold),
    )
}

@Composable
fun FdsCard(
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(panel)
            .border(if (highlight) 2.dp else 1.dp, if (highlight) gold else line, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun CardTitle(text: String, icon: ImageVector? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = gold)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun Hint(text: String) {
    Text(text, color = muted, fontSize = 13.sp)
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text,
        Modifier.clip(shape).background(if (selected) gold else panel2)
            .border(1.dp, if (selected) gold else line, shape)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) onGold else textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold,
    )
}

/** A page over the tabs: a title bar with a back button, then scrolling content. */
@Composable
fun SubPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsCommon.backIcon)
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 4.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
fun ConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel, color = warnRed, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsCommon.cancelLabel) },
        title = { Text(title, fontWeight = FontWeight.Black) },
        text = { Text(message) },
        containerColor = panel,
    )
}

@Composable
fun SwitchRow(title: String, on: Boolean, sub: String = "", onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            if (sub.isNotEmpty()) Hint(sub)
        }
        Switch(on, onChange, colors = SwitchDefaults.colors(checkedTrackColor = gold, checkedThumbColor = panel))
    }
}
