package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dorrotra.sellerassistant.CloudSync

/** Pulls the website data once when the budget body enters composition. */
@Composable
private fun BudgetBodyPullWeb() {
    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { CloudSync.pullWeb() }
}
