package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync

// One step of account recovery: start with the email, then finish with the
// code once it has been sent. Returns what CloudSync reports.
fun recoverStep(
    sentState: MutableState<Boolean>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
): String? =
    if (!sentState.value) {
        // This function never sets sentState; the caller must flip it, or every call repeats the
        // start step.
        CloudSync.recoverStart(emailState.value)
    } else {
        CloudSync.recoverFinish(codeState.value)
    }
