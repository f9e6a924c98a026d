/*
 * Sends the code held in the given state for license activation.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.License

internal suspend fun activateLockCode(code: MutableState<String>) =
    License.activate(code.value)
