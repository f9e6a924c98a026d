package com.dorrotra.sellerassistant.ui

/**
 * Decides whether the trial reminder is due: only for trials with 1 to 7
 * days left, and at most once per day (last-shown date guard).
 */
object TrialReminder {
    /**
     * today and lastShown compare as plain strings, so both need one format.
     */
    fun due(status: String, daysLeft: Int, today: String, lastShown: String): Boolean =
        status == "trial" && daysLeft in 1..7 && lastShown != today
}
