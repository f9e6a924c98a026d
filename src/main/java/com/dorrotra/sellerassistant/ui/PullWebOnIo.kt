package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync

/** The pull that [pullWebInBackground] runs on the IO dispatcher. */
internal suspend fun pullWebOnIo() { CloudSync.pullWeb() }
