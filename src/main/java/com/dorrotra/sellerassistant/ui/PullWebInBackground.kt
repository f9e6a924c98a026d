package com.dorrotra.sellerassistant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pulls web data off the UI thread. */
internal suspend fun pullWebInBackground() {
    // Main-thread callers suspend here instead of blocking while the pull runs.
    withContext(Dispatchers.IO) { pullWebOnIo() }
}
