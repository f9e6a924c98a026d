/*
 * Draws the Compose chart pieces for the ledger screens: donut rings, a sparkline, monthly bars,
 * horizontal bars, legend rows and mini-ring cards, plus helpers that turn month keys into labels.
 * Ring does all the arc maths, PercentRing feeds it one coloured slice and a transparent
 * remainder, and MiniRing hosts any ring lambda beside a title. MonthBars and the month helpers
 * expect keys where the text after the dash is a 1-based month number. Every gradient list here is
 * a start and end colour pair handed to a Brush.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotra.sellerassistant.Ledger

// Gradients for the charts.
val ChartBlue = listOf(Color(0xFF9DB8FF), Color(0xFF4A6FE8))
val ChartViolet = listOf(Color(0xFFD3B8FF), Color(0xFF8B5CF6))
val ChartGreen = listOf(Color(0xFF7CF0B0), Color(0xFF16B866))
val ChartRed = listOf(Color(0xFFFF9A9A), Color(0xFFE5484D))
val ChartGold = listOf(Color(0xFFF5B921), Color(0xFFC98712))
/**
 * Full-circle colour that Ring draws under its segments, so unfilled parts of a ring show this
 * colour.
 */
private val Track = Color(0xFFE3D5BC)

/**
 * Donut ring: a muted track plus one arc per segment (rounded caps, gradient fill).
 * Place any Composable in the centre.
 */
@Composable
fun Ring(
    segments: List<Pair<Float, List<Color>>>,
    size: Dp,
    stroke: Dp,
    center: @Composable () -> Unit
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            // The arc box is inset by half the stroke so the stroke stays inside the canvas: with
            // a 100px canvas and a 12px stroke, the inset is 6 and the arc size is 88, so the
            // outer edge reaches 0 and 100.
            val strokePx = stroke.toPx()
            val inset = strokePx / 2f
            val arcSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            drawArc(
                color = Track, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = arcSize,
                style = Stroke(width = strokePx)
            )
            // Negative values count as zero and are summed as Double, so segments 3, -2 and 1 give
            // a total of 4.
            val total = segments.sumOf { it.first.coerceAtLeast(0f).toDouble() }.toFloat()
            if (total > 0f) {
                val parts = segments.count { it.first > 0f }
                // A gap appears only when there is more than one positive segment, so a lone
                // segment closes into a full circle with no notch.
                val gap = if (parts > 1) 4f else 0f
                // -90 degrees starts the first slice at twelve o'clock, and later slices run
                // clockwise.
                var angle = -90f
                segments.forEach { (value, colors) ->
                    val v = value.coerceAtLeast(0f)
                    // With values 3 and 1, the sweeps are 270 and 90 degrees, and the drawn arcs
                    // are 266 and 86 degrees, each starting 2 degrees past its slot.
                    val sweep = v / total * 360f
                    if (sweep > 0.5f) {
                        // The 0.5 floor keeps a slice narrower than the 4 degree gap visible as a
                        // rounded dot instead of a negative sweep.
                        drawArc(
                            brush = Brush.linearGradient(colors), startAngle = angle + gap / 2f,
                            sweepAngle = (sweep - gap).coerceAtLeast(0.5f), useCenter = false,
                            topLeft = Offset(inset, inset), size = arcSize,
                            style = Stroke(width = strokePx, cap = StrokeCap.Round)
                        )
                    }
                    // The angle advances by the full sweep even when a tiny slice is skipped, so
                    // later slices keep their place.
                    angle += sweep
                }
            }
        }
        // Called after the Canvas, so the centre content is drawn on top of the ring.
        center()
    }
}

/** A ring showing [fraction] (0..1) in [colors] over the track. */
@Composable
fun PercentRing(
    fraction: Float,
    colors: List<Color>,
    size: Dp,
    stroke: Dp,
    center: @Composable () -> Unit
) {
    // With 0.25, the coloured slice covers 90 degrees and a transparent remainder covers 270. At 1
    // the remainder is zero, so no gap is cut. At 0 only the track shows.
    val f = fraction.coerceIn(0f, 1f)
    Ring(listOf(f to colors, (1f - f) to listOf(Color.Transparent, Color.Transparent)), size, stroke, center)
}

/** Sparkline with a gradient-filled area under the line. */
@Composable
fun Sparkline(values: LongArray, modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxWidth().height(70.dp)) {
        // With fewer than two points, the step would divide by zero, so the canvas stays blank.
        if (values.size < 2) return@Canvas
        // The scale is at least 1, so all-zero data draws a flat line at the bottom margin instead
        // of dividing by zero.
        val maxV = (values.maxOrNull() ?: 0L).coerceAtLeast(1).toFloat()
        val h = size.height
        // Points span the full width: 4 values on 300px are 100px apart, and the last one lands
        // exactly on the right edge.
        val step = size.width / (values.size - 1)
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * step
            // A 6px margin keeps the stroke off the edges: with h = 70, the maximum maps to y = 6
            // and zero maps to y = 64.
            val y = h - 6f - (v / maxV) * (h - 12f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The fill copies the line, then drops to the bottom-right and bottom-left corners, which
        // works because the line starts at x = 0 and ends at the full width.
        val fill = Path().apply { addPath(path); lineTo(size.width, h); lineTo(0f, h); close() }
        drawPath(fill, brush = Brush.verticalGradient(listOf(gold.copy(alpha = 0.35f), gold.copy(alpha = 0f))))
        drawPath(path, color = gold, style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round))
    }
}

/** Monthly bars: a soft total bar behind a narrower gold paid bar; the current month is highlighted. */
@Composable
fun MonthBars(months: List<Triple<String, Long, Long>>, current: String) {
    // Both total and paid bars share this scale, which comes from the largest total and is never
    // below 1.
    val maxV = (months.maxOfOrNull { it.second }?.takeIf { it > 0 } ?: 1L).toFloat()
    Row(
        Modifier.fillMaxWidth().height(170.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom
    ) {
        months.forEach { (key, total, paid) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (total >= 1000) "${total / 1000}k" else "$total",
                    color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
                Canvas(Modifier.width(34.dp).height(120.dp)) {
                    // Bars grow up from the bottom: with a largest total of 5000, a total of 2500
                    // fills half of the 120dp height.
                    val totalH = size.height * (total / maxV)
                    val paidH = size.height * (paid.coerceAtLeast(0) / maxV)
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(Color(0xFFF3E3BF), Color(0xFFE9D3A0))),
                        topLeft = Offset(0f, size.height - totalH), size = Size(size.width, totalH),
                        cornerRadius = CornerRadius(7.dp.toPx())
                    )
                    // The paid bar is 60% of the width and centred, so it starts at 20% of the
                    // width. Only the current month is drawn at full opacity.
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(Color(0xFFE0A526), Color(0xFFB0700C))),
                        topLeft = Offset((size.width - size.width * 0.6f) / 2f, size.height - paidH),
                        size = Size(size.width * 0.6f, paidH), cornerRadius = CornerRadius(5.dp.toPx()),
                        alpha = if (key == current) 1f else 0.7f
                    )
                }
                Text(monthShort(key), color = if (key == current) gold else muted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows a label row with optional extra text and the amount, over a track whose fill is value /
 * max clamped to 0..1. A max below 1 counts as 1, so value 30 with max 120 fills a quarter.
 */
@Composable
fun HBar(label: String, value: Long, max: Long, colors: List<Color> = listOf(gold, gold2), extra: String = "") {
    Column(Modifier.padding(vertical = 5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, maxLines = 1, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The two trailing spaces separate the extra text from the amount.
            if (extra.isNotEmpty()) Text("$extra  ", color = muted, fontSize = 12.sp)
            Text(Ledger.formatRs(value), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The outer box is the track, and the inner box clips its fill to the same 9dp radius.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(9.dp)).background(panel2)) {
            Box(
                Modifier.fillMaxWidth((value.toFloat() / max.coerceAtLeast(1).toFloat()).coerceIn(0f, 1f))
                    .fillMaxHeight().clip(RoundedCornerShape(9.dp)).background(Brush.horizontalGradient(colors))
            )
        }
    }
}

/**
 * Shows a small round colour dot, then a label that takes the spare width, then the value in bold
 * at the right.
 */
@Composable
fun LegendRow(color: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A rounded card holds the caller's ring on the left and a single-line uppercase title above the
 * value.
 */
@Composable
fun MiniRing(title: String, value: String, ring: @Composable () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.clip(RoundedCornerShape(20.dp)).background(panel).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        ring()
        Column {
            Text(title.uppercase(), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(value, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

private val Months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
/**
 * The text after the dash becomes a 1-based index, so a key ending in "-03" gives "Mar". A
 * non-numeric month throws NumberFormatException, and a number outside 1..12 is out of range for
 * the list.
 */
fun monthShort(key: String) = Months[key.substringAfter('-').toInt() - 1]
/**
 * Puts the text before the dash after the short month name, so a key "Y-03" becomes "Mar Y".
 */
fun monthLabel(key: String) = "${monthShort(key)} ${key.substringBefore('-')}"
