package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync

/**
 * A failed listing yields null rather than an empty list.
 */
internal suspend fun listServerFiles(): List<CloudSync.ServerFile>? =
    CloudSync.listFiles().getOrNull()
