/*
 * Lowers a positive wait by one after a one-second delay. A value of zero or below stays
 * unchanged.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun recoverWaitTick(wait: MutableState<Int>) {
    if (wait.value > 0) {
        delay(1000)
        wait.value = wait.value - 1
    }
}
