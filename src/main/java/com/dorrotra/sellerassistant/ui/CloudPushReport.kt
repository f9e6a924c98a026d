package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Push local data up to the cloud and report whether it worked.
suspend fun pushCloudAndReport(
    okBackup: String,
    failNet: String,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    // pushNow runs on the IO dispatcher; a null result means success, and any other value shows
    // the failNet text.
    val err = withContext(Dispatchers.IO) { CloudSync.pushNow() }
    msg.value = if (err == null) okBackup to true else failNet to false
}
