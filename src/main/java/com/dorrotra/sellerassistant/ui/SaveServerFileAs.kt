/*
 * Downloads a named file via CloudSync, writes its bytes to a content URI and reports the outcome
 * in msg as a text and success flag.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveServerFileAs(
    name: String,
    ctx: Context,
    uri: Uri,
    okDown: String,
    failNet: String,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    // The download and the write run on the IO dispatcher.
    val r = withContext(Dispatchers.IO) { CloudSync.downloadFile(name) }
    // A download failure skips the write; either failure reports failNet.
    msg.value = r.fold(
        onSuccess = { bytes ->
            runCatching {
                // A null stream throws inside runCatching, so it is reported like a write error.
                withContext(Dispatchers.IO) { ctx.contentResolver.openOutputStream(uri)!!.use { out -> out.write(bytes) } }
            }.fold(
                onSuccess = { okDown to true },
                onFailure = { failNet to false },
            )
        },
        onFailure = { failNet to false },
    )
}
