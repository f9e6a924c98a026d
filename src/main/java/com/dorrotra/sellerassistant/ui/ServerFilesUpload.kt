package com.dorrotra.sellerassistant.ui

import android.content.Context
import android.net.Uri
import com.dorrotra.sellerassistant.CloudSync

internal suspend fun serverFilesUpload(context: Context, uri: Uri): String? {
    // A missing stream and a read exception both end as null here.
    val xlsx = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    // A file that cannot be read is reported as a network failure.
    return if (xlsx != null) CloudSync.uploadExcel(xlsx) else "network"
}
