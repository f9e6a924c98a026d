/*
 * Holds two shared composable lambdas: a muted Cancel label for RowScope button slots, and a back
 * arrow whose content description comes from tr.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content blocks for the common UI parts (back icon, cancel label).
public object ComposableSingletonsCommon {
  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
      text = tr("Cancel", "Wapas"),
      color = muted,
      )
  }

  /**
   * The AutoMirrored arrow flips direction in right-to-left layouts.
   */
  internal val backIcon: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = tr("Back", "Wapas"),
      tint = textMain,
      )
  }
}
