/*
 * Runs one recovery step off the main thread and then clears busy. The first successful call sets
 * sent, and a later successful call reports completion through onDone.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverSend(
    errText: Map<String, String>,
    netErr: String,
    onDone: (Boolean) -> Unit,
    sent: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
) {
    val problem = withContext(Dispatchers.IO) {
        recoverStep(sent, email, code)
    }
    busy.value = false
    if (problem != null) {
        // An error key that is missing from errText falls back to netErr.
        err.value = errText[problem] ?: netErr
    } else if (!sent.value) {
        sent.value = true
    } else {
        onDone(true)
    }
}
