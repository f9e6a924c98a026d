/*
 * Repeats the license check every six hours until the scope is cancelled, raising checking only
 * while each check runs.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runLicenseGate(checking: MutableState<Boolean>) {
    while (isActive) {
        checking.value = true
        // The check runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) { checkLicenseForGate() }
        checking.value = false
        delay(6 * 60 * 60 * 1_000L) // re-validate every 6h
    }
}
