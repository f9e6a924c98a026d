/*
 * Starts the app with no language chosen and no licence, and follows onboarding up to the licence
 * gate. The first test checks the launch itself, prints the screen's texts and saves a PNG of it.
 * The second checks that picking a language seeds that language's templates, that the name step
 * refuses blank input, and that finishing it leads to the lock screen.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * With no language and no licensed state, the app opens on its very first screen.
     */
    @Before fun setUp() = freshApp()

    /** The README's start: the app comes up as its host runs it; prints the screen, saves a PNG. */
    @Test fun appStartsOnTheLanguagePicker() {
        val scenario = launchMain()
        // Confirms the application object is the app's own class, so its startup code ran.
        scenario.onActivity { assertTrue(it.application is App) }
        compose.waitForText("Choose your language")
        println("Screen texts:\n" + compose.texts().joinToString("\n"))
        val png = File("target/start.png")
        scenario.screenshot(png)
        assertTrue(png.length() > 0)
    }

    @Test fun englishSeedsTemplatesThenNameStepThenGate() {
        launchMain()
        compose.waitForText("English")
        compose.onNodeWithText("English").performClick()
        compose.waitForText("Your name or shop name")
        val s = Store.settings.value
        assertEquals(Lang.EN, s.language)
        // Choosing a language writes its welcome, rules and menu templates at once, before any
        // name is entered.
        assertEquals(Templates.welcome(Lang.EN), s.welcomeText)
        assertEquals(Templates.rules(Lang.EN), Store.rules.value)
        assertEquals(Templates.menu(Lang.EN), Store.menu.value)

        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Name").performTextInput("   ")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Text input appends to the blanks typed before, yet the saved name checked below is the
        // trimmed text alone.
        compose.onNodeWithText("Name").performTextInput("  Ali Traders ")
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        assertEquals("Ali Traders", Store.settings.value.shopName)
        assertTrue(Store.settings.value.onboarded)
        // The licence stand-in refuses, so the gate stops at the lock screen.
        compose.waitForText("Activate with a key")
    }
}
