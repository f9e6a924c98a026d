/*
 * Sends the email's current value to CloudSync.recoverStart and returns its result.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync

internal suspend fun recoverStartRequest(email: MutableState<String>) =
    CloudSync.recoverStart(email.value)
