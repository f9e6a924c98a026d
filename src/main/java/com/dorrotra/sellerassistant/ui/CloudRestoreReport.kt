package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Restore data from the cloud backup and report the result.
suspend fun restoreCloudAndReport(
    okRestore: String,
    failNet: String,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    // restore runs on the IO dispatcher; a null result means success, and any other value shows
    // the failNet text.
    val err = withContext(Dispatchers.IO) { CloudSync.restore() }
    msg.value = if (err == null) okRestore to true else failNet to false
}
