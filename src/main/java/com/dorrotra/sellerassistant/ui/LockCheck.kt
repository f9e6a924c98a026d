/*
 * Runs the license check that clearLockBusy awaits before clearing busy.
 */
package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.License

internal suspend fun checkLicenseForLock() = License.check()
