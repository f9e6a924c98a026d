package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs activation on the IO dispatcher and maps the result to a (message, isOk) pair. */
internal suspend fun submitKey(
    code: MutableState<String>,
    ok: String,
    errText: Map<String, String>,
    other: String,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>>
) {
    val err = withContext(Dispatchers.IO) { activateLicense(code.value) }
    // Cleared on both the success and the error path.
    busy.value = false
    // Codes missing from errText show as other, then the code in parentheses.
    msg.value = if (err == null) ok to true else (errText[err] ?: "$other ($err).") to false
}
