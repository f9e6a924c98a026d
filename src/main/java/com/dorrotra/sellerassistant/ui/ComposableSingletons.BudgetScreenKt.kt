package com.dorrotra.sellerassistant.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable content blocks for the budget screen (dialog titles, button labels, page bodies).
public object `ComposableSingletons$BudgetScreenKt` {
  /**
   * Confirming actions (Save, Add, Done) use gold bold text, while dismissing ones (Cancel, Close)
   * use muted text at regular weight.
   */
  internal val `lambda$1729588333`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Save", "Save karein"),
      color = gold,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * The receiver is AnimatedVisibilityScope, so the plan editor is composed only while its
   * AnimatedVisibility is visible or animating.
   */
  internal val `lambda$1798653558`: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    PlanEditor()
  }

  internal val `lambda$2093054831`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Cancel", "Wapas"),
      color = muted,
    )
  }

  internal val `lambda$1192255453`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Add", "Shamil karein"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  /**
   * The plus glyph is joined outside the tr pair, so it appears in both languages.
   */
  internal val `lambda$-1193962223`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = "\uFF0B " + tr("Add again", "Dobara daalein"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$-1458609713`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Close", "Band karein"),
      color = muted,
      )
  }

  /**
   * With a ColumnScope receiver, BudgetBody is laid out as children of the enclosing Column.
   */
  internal val `lambda$-134492671`: @Composable (ColumnScope.() -> Unit) = {
    BudgetBody()
  }

  /**
   * This block has no receiver, so it can fill a title slot. Black weight sets it apart from
   * button labels.
   */
  internal val `lambda$-2103857650`: @Composable (() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Your categories", "Aap ki qismein"),
      fontWeight = FontWeight.Black,
    )
  }

  internal val `lambda$-248903388`: @Composable (() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("New category", "Nayi qism"),
      fontWeight = FontWeight.Black,
    )
  }

  internal val `lambda$-387341579`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Done", "Theek hai"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  internal val `lambda$-89916833`: @Composable (RowScope.() -> Unit) = {
    androidx.compose.material3.Text(
      text = tr("Cancel", "Wapas"),
      color = muted,
      )
  }
}
