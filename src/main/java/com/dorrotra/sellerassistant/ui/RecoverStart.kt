/*
 * Requests a recovery start on the IO dispatcher, then clears busy, restarts the wait countdown
 * and shows the mapped error or clears it.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverStart(
    errText: Map<String, String>,
    netErr: String,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    wait: MutableState<Int>,
    err: MutableState<String>,
) {
    val fail = withContext(Dispatchers.IO) {
        recoverStartRequest(email)
    }
    busy.value = false
    // This is set whether or not the request failed, and recoverWaitTick lowers it by one each
    // second.
    wait.value = 30
    err.value = if (fail != null) errText[fail] ?: netErr else ""
}
