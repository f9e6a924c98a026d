/*
 * Immutable snapshot of one license reply, built from server JSON or from preferences; the empty
 * defaults fail allowed.
 */
package com.dorrotra.sellerassistant

data class LicenseState(
    val status: String = "",
    val until: Long = 0,
    val daysLeft: Int = 0,
    val message: String = "",
    val contact: String = "",
    val minVersion: Int = 0,
    val updateUrl: String = "",
    val lastOk: Long = 0,
    val needProfile: Boolean = false,   // সার্ভার প্রোফাইল (ফোন/ইমেইল) চেয়েছে
    val profilePhone: String = "",
    val profileEmail: String = ""
)
