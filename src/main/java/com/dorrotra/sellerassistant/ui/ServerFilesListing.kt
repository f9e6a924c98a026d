/*
 * Fetches the server file list on the IO dispatcher, then either replaces the shown files or posts
 * a failure message. Any failed listing becomes null through getOrNull.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun listServerFiles(): List<CloudSync.ServerFile>? =
    CloudSync.listFiles().getOrNull()

/** Reloads [files] with [listServerFiles]; a failed listing shows [failNet]. */
internal fun serverFilesReload(
    scope: CoroutineScope,
    failNet: String,
    files: MutableState<List<CloudSync.ServerFile>>,
    msg: MutableState<Pair<String, Boolean>>,
) {
    scope.launch {
        val list = withContext(Dispatchers.IO) { listServerFiles() }
        // The false in the pair marks msg as a failure, and files keep their previous value.
        if (list != null) files.value = list else msg.value = failNet to false
    }
}
