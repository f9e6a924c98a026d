package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync

/** Pulls web data and returns the result of [CloudSync.pullWeb]. */
internal suspend fun pullWebResult(): String? = CloudSync.pullWeb()
