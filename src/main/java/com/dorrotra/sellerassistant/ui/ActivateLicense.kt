package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.License

/** Activates the license with [code]. null = ok, else an error code. */
internal suspend fun activateLicense(code: String): String? = License.activate(code)
