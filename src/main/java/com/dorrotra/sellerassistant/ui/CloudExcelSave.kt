/*
 * Fetches the Excel report off the main thread, writes its bytes to the document at the chosen
 * uri, and puts a message with a success flag into the shared state.
 */
package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.CloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Download the Excel report from the cloud and save it to the chosen file.
suspend fun saveExcelAndReport(
    context: Context,
    uri: Uri,
    okExcel: String,
    failNet: String,
    msg: MutableState<Pair<String, Boolean>?>,
) {
    val built = withContext(Dispatchers.IO) { CloudSync.downloadExcel() }
    msg.value = built.fold(
        onSuccess = { bytes ->
            val wrote = runCatching {
                // A null output stream throws inside runCatching, so it ends in the
                // network-failure message just as a write or download error does.
                context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            }
            if (wrote.isSuccess) okExcel to true else failNet to false
        },
        onFailure = { failNet to false },
    )
}
