package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.CloudSync

/** Runs [CloudSync.pullWeb] for the Products page. */
internal suspend fun pullWebForProductsPage() { CloudSync.pullWeb() }
