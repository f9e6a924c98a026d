/*
 * Sends the code held in the given state to License.verifyEmail for checking.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.License

internal suspend fun verifyEmailCode(code: MutableState<String>) =
    License.verifyEmail(code.value)
