package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Pulls the website data once, off the main thread, when the budget body enters composition. */
@Composable
internal fun BudgetBodyPullWeb() {
    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { pullWebInBackground() }
}
