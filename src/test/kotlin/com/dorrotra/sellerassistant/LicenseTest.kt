/*
 * Checks how License state drives the lock screen, the trial reminder and the profile check in the
 * UI, and pins down the pure rules in License.allowed, License.needsUpdate and TrialReminder.due.
 * The UI tests set License.state.value directly before launchMain, so the screen reflects that
 * state without a server reply. The pure tests vary one field at a time from a known good state.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dorrotra.sellerassistant.ui.TrialReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Unlike the other suites, no licensed flag is passed, so the app starts locked with an empty
     * status.
     */
    @Before fun setUp() = freshApp(Lang.EN)

    @Test fun refusedCheckLocksAndActivateShowsTheRefusal() {
        launchMain()
        compose.waitForText("Activate with a key")
        assertEquals("", License.state.value.status)
        compose.onNodeWithText("Activate").assertIsNotEnabled()
        compose.onNodeWithText("Key").performTextInput("FDS-123")
        compose.onNodeWithText("Activate").assertIsNotEnabled()
        // Adding one more character to the key is what enables Activate.
        compose.onNodeWithText("Key").performTextInput("4")
        compose.onNodeWithText("Activate").assertIsEnabled().performClick()
        compose.waitForText("This key is not correct.")
        // A refused key leaves the app locked.
        assertFalse(License.allowedNow())
    }

    @Test fun trialInItsLastWeekShowsReminderOnceAndCardKeyDialogRefuses() {
        val now = System.currentTimeMillis()
        License.state.value = LicenseState("trial", until = now + 5 * 86_400_000L, daysLeft = 5, lastOk = now)
        launchMain()
        compose.waitForText("Free trial: 5 days left")
        compose.onNodeWithText("Later").performClick()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        // Choosing Later stores today's date under trial_day, which keeps the reminder from
        // showing again today.
        assertEquals(today, Store.mark("trial_day"))
        // The banner still shows the days left after the dialog closes.
        compose.waitForText("5 days left")
        compose.onNodeWithText("Add key").performScrollTo().performClick()
        compose.onNodeWithText("Key").performTextInput("FDS-1234-5678")
        compose.onNodeWithText("Activate").performClick()
        compose.waitForText("This key is not correct.")
    }

    @Test fun profileVerifiesTheCodeAndSendsItAgain() {
        // needProfile together with a phone and email opens the email code step first.
        License.state.value = LicenseState("trial", daysLeft = 20, lastOk = System.currentTimeMillis(), needProfile = true,
            profilePhone = "03001234567", profileEmail = "ali@example.com")
        launchMain()
        compose.waitForText("Enter the code from your email")
        compose.onNodeWithText("Code").performScrollTo().performTextInput("123456")
        compose.onNodeWithText("Verify").performScrollTo().performClick()
        compose.waitForText("This code is wrong.")
        compose.onNodeWithText("Send code again").performScrollTo().performClick()
        compose.waitForText("We couldn't send the email.")
    }

    @Test fun allowedAndUpdateRules() {
        val lastOk = 10_000_000L
        // A good state: active status, last good reply at lastOk, with no until limit.
        val s = LicenseState("active", lastOk = lastOk)
        assertTrue(License.allowed(s, lastOk + 1000))
        assertFalse(License.allowed(s.copy(status = "expired"), lastOk + 1000))
        assertFalse(License.allowed(s.copy(lastOk = 0), lastOk))
        // The grace period counts from the last good reply.
        assertTrue(License.allowed(s, lastOk + License.GRACE_MS - 1))
        // GRACE_MS after lastOk the state is no longer allowed.
        assertFalse(License.allowed(s, lastOk + License.GRACE_MS))
        // A clock set back by more than an hour.
        assertTrue(License.allowed(s, lastOk - 3_600_000L))
        assertFalse(License.allowed(s, lastOk - 3_600_001L))
        // A set until must still lie after now.
        assertFalse(License.allowed(s.copy(until = lastOk + 500), lastOk + 1000))
        assertTrue(License.allowed(s.copy(until = lastOk + 5000), lastOk + 1000))
        assertFalse(License.needsUpdate(11, s))
        // needsUpdate is true only when the app version is below minVersion; an equal version
        // passes.
        assertTrue(License.needsUpdate(11, s.copy(minVersion = 12)))
        assertFalse(License.needsUpdate(12, s.copy(minVersion = 12)))
    }

    @Test fun trialReminderIsDueOnceADayInTheLastWeek() {
        // True only for a trial with 1 to 7 days left whose last argument differs from the third,
        // so it fires once per day.
        assertTrue(TrialReminder.due("trial", 7, "2026-12-16", "2026-12-15"))
        assertFalse(TrialReminder.due("trial", 7, "2026-12-16", "2026-12-16"))
        assertFalse(TrialReminder.due("trial", 8, "2026-12-16", ""))
        assertFalse(TrialReminder.due("trial", 0, "2026-12-16", ""))
        assertFalse(TrialReminder.due("active", 3, "2026-12-16", ""))
    }
}
