/*
 * Uploads a picked file on the IO dispatcher, clears busy and shows a success or failure message.
 * After a success it reloads the server list.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun serverFilesPick(
    okUp: String,
    notXlsx: String,
    failNet: String,
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>>,
    scope: CoroutineScope,
    files: MutableState<List<CloudSync.ServerFile>>,
) {
    val err = withContext(Dispatchers.IO) {
        serverFilesUpload(context, uri)
    }
    busy.value = false
    msg.value = if (err == null) {
        okUp to true
    } else {
        (if (err == "not_xlsx" || err == "too_large") notXlsx else failNet) to false
    }
    if (err == null) {
        // The reload is launched as its own coroutine, so this function returns before the list
        // arrives. A failed reload replaces the success message.
        serverFilesReload(scope, failNet, files, msg)
    }
}
