/*
 * Runs the license check that the periodic gate loop calls.
 */
package com.dorrotra.sellerassistant.ui

import com.dorrotra.sellerassistant.License

internal suspend fun checkLicenseForGate() = License.check()
