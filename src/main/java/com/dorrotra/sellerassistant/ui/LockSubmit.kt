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
    val code2 = withContext(Dispatchers.IO) { activateLockCode(code) }
    busy.value = false
    // An unknown key X shows "$otherErr (X).", and null clears the message.
    error.value = code2?.let { errText[it] ?: "$otherErr ($it)." } ?: ""
}
