/*
 * Re-checks the license on the IO dispatcher, then clears the busy flag once that check returns.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun clearLockBusy(busy: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { checkLicenseForLock() }
    busy.value = false
}
