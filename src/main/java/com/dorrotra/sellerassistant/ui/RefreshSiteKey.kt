/*
 * Creates a site key on the IO dispatcher and stores it in the given state.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSiteKey(
  siteKey: MutableState<String?>,
  creating: MutableState<Boolean>
) {
  try {
    siteKey.value = withContext(Dispatchers.IO) { CloudSync.createSiteKey() }
  } finally {
    // This runs even if createSiteKey throws, in which case siteKey keeps its old value.
    creating.value = false
  }
}
