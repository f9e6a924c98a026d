/*
 * Walks the Settings page from Home: editing the shop name, switching the language, then deleting
 * all data. A sale is saved first so the delete has something to remove, and the final checks show
 * what the reset keeps and what it restores.
 */
package com.dorrotra.sellerassistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = freshApp(Lang.EN, licensed = true)

    @Test fun languageNameAndDeleteAllData() {
        Store.saveSales(listOf(Sale("s1", 1L, "", "Ali", "Netflix", 900, 0, "Cash")), sync = false)
        launchMain()
        compose.openSettings()
        compose.waitForText("Language / Zabaan")
        // Replacing with padded text checks that the name is saved trimmed.
        compose.onNodeWithText("Your name or shop name").performTextReplacement(" Sana Store ")
        assertEquals("Sana Store", Store.settings.value.shopName)
        compose.onNodeWithText("Roman Urdu").performClick()
        // The delete button's Roman Urdu label appearing shows that the page has redrawn in the
        // new language.
        compose.waitForText("Saara data mitayein")
        assertEquals(Lang.UR, Store.settings.value.language)
        compose.onNodeWithText("Saara data mitayein").performScrollTo().performClick()
        compose.onNodeWithText("Mitayein").performClick()
        // The test waits until the sales list is empty, which marks the reset as done.
        compose.waitUntil { Store.sales.value.isEmpty() }
        val s = Store.settings.value
        // The reset keeps the language and the onboarded flag, clears the name, and reseeds the
        // rules and welcome text from the Roman Urdu templates.
        assertEquals(Lang.UR, s.language)
        assertTrue(s.onboarded)
        assertEquals("", s.shopName)
        assertEquals(Templates.rules(Lang.UR), Store.rules.value)
        assertEquals(Templates.welcome(Lang.UR), s.welcomeText)
    }
}
