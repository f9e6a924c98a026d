/*
 * Holds fixed composable lambdas used as slot content on the budget screen: button labels with a
 * RowScope receiver, dialog titles with no receiver, and wrappers that put PlanEditor and
 * BudgetBody into their scopes. Each label gets its text from tr, given an English and an
 * alternative string. Save, Add, Add again and Done are gold and bold, while Cancel and Close are
 * muted. As vals of an object, each lambda is built once and the same instance is reused on every
 * recomposition.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable content blocks for the budget screen (dialog titles, button labels, page bodies).
public object ComposableSingletonsBudgetScreen {
  internal val saveLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Save", "Save karein"),
      color = gold,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * The AnimatedVisibilityScope receiver lets this serve as AnimatedVisibility content, though the
   * scope itself goes unused.
   */
  internal val planEditorContent: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    PlanEditor()
  }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Cancel", "Wapas"),
      color = muted,
    )
  }

  internal val addLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Add", "Shamil karein"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  /**
   * The symbol is joined outside tr, so only the words get translated.
   */
  internal val addAgainLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "\uFF0B " + tr("Add again", "Dobara daalein"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  internal val closeLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Close", "Band karein"),
      color = muted,
      )
  }

  internal val budgetBodyContent: @Composable (ColumnScope.() -> Unit) = {
    BudgetBody()
  }

  /**
   * This has no receiver because title slots are not row-scoped, unlike the button labels.
   */
  internal val categoriesTitle: @Composable (() -> Unit) = {
    Text(
      text = tr("Your categories", "Aap ki qismein"),
      fontWeight = FontWeight.Black,
    )
  }

  internal val newCategoryTitle: @Composable (() -> Unit) = {
    Text(
      text = tr("New category", "Nayi qism"),
      fontWeight = FontWeight.Black,
    )
  }

  internal val doneLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Done", "Theek hai"),
      color = gold,
      fontWeight = FontWeight.Bold,
      )
  }

  /**
   * This has the same content as cancelLabel but is kept as a separate instance.
   */
  internal val newCategoryCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Cancel", "Wapas"),
      color = muted,
      )
  }
}
