/*
 * Verifies the entered email code on the IO dispatcher, clears busy, then passes any returned
 * problem to profileErr for display.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitProfileCode(
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    errText: Map<String, String>,
    otherErr: String,
    error: MutableState<String>,
) {
    val problem = withContext(Dispatchers.IO) { verifyEmailCode(code) }
    busy.value = false
    profileErr(errText, otherErr, error, problem)
}

// Maps a server error code to its message; no code clears the error.
private fun profileErr(
    errText: Map<String, String>,
    otherErr: String,
    error: MutableState<String>,
    problem: String?,
) {
    // For a problem x missing from errText, the error reads otherErr followed by (x) and a period.
    error.value = problem?.let { errText[it] ?: "$otherErr ($it)." } ?: ""
}
