package com.dorrotra.sellerassistant.ui

import java.util.Calendar

/**
 * Pure, Android-free backup-reminder decisions. This only answers
 * "what, if anything, is due right now?".
 */
object BackupReminder {

    enum class Kind { NONE, MONTH, YEAR }

    /**
     * @param now            current date
     * @param lastMonthShown "YYYY-MM" of the last monthly reminder
     * @param lastYearShownDay "yyyy-MM-dd" of the last yearly reminder
     */
    fun due(now: Calendar, lastMonthShown: String, lastYearShownDay: String): Kind {
        // Calendar.MONTH is zero-based, hence the m + 1 when formatting.
        val m = now.get(Calendar.MONTH)
        val d = now.get(Calendar.DAY_OF_MONTH)
        val todayStr = String.format("%04d-%02d-%02d", now.get(Calendar.YEAR), m + 1, d)
        val yyyyMm = todayStr.substring(0, 7)

        // The yearly window runs from Dec 17 through Jan 31. Inside it the yearly check comes
        // first, so it takes precedence over the monthly one.
        val decEndOrJan = (m == Calendar.DECEMBER && d >= 17) || m == Calendar.JANUARY
        // Yearly once per day in the Dec 17 – Jan window.
        if (decEndOrJan && lastYearShownDay != todayStr) return Kind.YEAR
        // Otherwise monthly, once per calendar month.
        if (lastMonthShown != yyyyMm) return Kind.MONTH
        return Kind.NONE
    }

    /** The year at risk during the Dec–Jan window: Jan belongs to last year's data. */
    fun yearAtRisk(now: Calendar): Int {
        // A January date returns the previous year.
        return if (now.get(Calendar.MONTH) == Calendar.JANUARY) now.get(Calendar.YEAR) - 1
        else now.get(Calendar.YEAR)
    }

    /** "YYYY-MM" of the month BEFORE `now`. */
    fun previousMonthKey(now: Calendar): String {
        // Work on a clone so the caller's Calendar is not changed. In January the result rolls
        // back to December of the previous year.
        val c = now.clone() as Calendar
        c.add(Calendar.MONTH, -1)
        return String.format("%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }
}
