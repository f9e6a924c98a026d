/*
 * Suspends the caller while CloudSync.pullWeb runs on the IO dispatcher, so the calling thread
 * stays free.
 */
package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pullWebOrders() {
    withContext(Dispatchers.IO) { CloudSync.pullWeb() }
}
