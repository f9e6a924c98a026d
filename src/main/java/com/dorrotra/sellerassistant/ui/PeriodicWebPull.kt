package com.dorrotra.sellerassistant.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Pulls web data every ten minutes while the scope is active. */
internal suspend fun CoroutineScope.periodicWebPull() {
    while (isActive) {
        withContext(Dispatchers.IO) { pullWebResult() }
        // 10 * 60 * 1000 = 600,000 ms; cancelling the scope also ends the wait.
        delay(10 * 60 * 1000L)
    }
}
