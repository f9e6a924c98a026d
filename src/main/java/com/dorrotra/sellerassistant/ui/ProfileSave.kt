/*
 * Sends the phone and email currently held in the two states to License.saveProfile.
 */
package com.dorrotra.sellerassistant.ui

import androidx.compose.runtime.MutableState
import com.dorrotra.sellerassistant.License

private suspend fun saveProfileCall(
    phone: MutableState<String>,
    email: MutableState<String>,
) = License.saveProfile(phone.value, email.value)
