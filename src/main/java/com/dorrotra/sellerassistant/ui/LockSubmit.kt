/*
 * Activates the entered code on the IO dispatcher, clears busy, then sets the error message.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitLockCode(
    errText: Map<String, String>,
    otherErr: String,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val problem = withContext(Dispatchers.IO) { activateLockCode(code) }
    busy.value = false
    // An unmapped code X becomes otherErr followed by (X); a null result empties the message.
    error.value = problem?.let { errText[it] ?: "$otherErr ($it)." } ?: ""
}
