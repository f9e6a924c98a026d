package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync

// Pull web orders from the cloud.
suspend fun pullWebOnce() {
    // Any result from pullWeb is dropped, so callers get no success or failure report.
    CloudSync.pullWeb()
}
