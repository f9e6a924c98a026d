/*
 * Round-trip and fallback tests for the models' toJson and fromJson. Each full value is written,
 * turned into a string, parsed back and compared, so a dropped or renamed field fails. Each test
 * also feeds fromJson sparse, legacy or damaged objects to fix the defaults: which fields are
 * required and throw JSONException, which fall back, and how old keys and status strings are
 * normalised.
 */
package com.dorrotra.sellerassistant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsJsonTest {
    @Test fun appSettingsRoundTripAndFallbacks() {
        // Every field is set away from its default, so a field the round trip loses shows up as a
        // mismatch.
        val s = AppSettings(Lang.UR, true, true, false, false, false, listOf("+92 300"), "Ali", false, "w", 3,
            false, "d", 5, true, 540, 1200, "c", 1, 2, 3, 4, true, true, false, "h", "f", "https://x", false,
            "https://c", "tok", 99L, true, "key", AI_MODELS.last(), "openai", "llama", false, false, "other", "https://b")
        assertEquals(s, AppSettings.fromJson(JSONObject(s.toJson().toString())))
        assertEquals(AppSettings(), AppSettings.fromJson(JSONObject()))
        // The JSON of a default AppSettings reads back with no language and not onboarded.
        val unset = AppSettings.fromJson(AppSettings().toJson())
        assertNull(unset.language)
        assertFalse(unset.onboarded)
        val legacy = AppSettings.fromJson(JSONObject().put("language", "UR").put("aiModel", "gpt-4"))
        assertEquals(Lang.UR, legacy.language)
        // Old data with a language but no onboarded flag is treated as onboarded.
        assertTrue(legacy.onboarded)
        // An unknown aiModel falls back to the first entry of AI_MODELS.
        assertEquals(AI_MODELS.first(), legacy.aiModel)
    }

    @Test fun menuConfigAndNodes() {
        val m = Templates.menu(Lang.UR).copy(enabled = true, triggers = listOf("menu"), welcomeShowsMenu = false)
        assertEquals(m, MenuConfig.fromJson(JSONObject(m.toJson().toString())))
        val bare = MenuConfig.fromJson(JSONObject())
        assertEquals(MenuConfig().triggers, bare.triggers)
        assertTrue(bare.welcomeShowsMenu)
        // An explicit empty triggers array stays empty instead of taking the defaults.
        assertEquals(emptyList<String>(), MenuConfig.fromJson(JSONObject().put("triggers", JSONArray())).triggers)
        assertEquals(MenuNode("x", "", ""), MenuNode.fromJson(JSONObject().put("id", "x")))
        // id is required; title and the other text fields default to "".
        assertThrows(JSONException::class.java) { MenuNode.fromJson(JSONObject().put("title", "t")) }
    }

    @Test fun contactMemoryRoundTripAndLegacy() {
        val c = ContactMemory(1, 2, 3, 4, "m-p1", 5, listOf("a", "b"), 6)
        assertEquals(c, ContactMemory.fromJson(JSONObject(c.toJson().toString())))
        val noMenu = c.copy(menuNode = null)
        assertEquals(noMenu, ContactMemory.fromJson(JSONObject(noMenu.toJson().toString())))
        // An old record with only "s" fills both lastSeen and firstSeen. Blank product ids are
        // dropped.
        val old = ContactMemory.fromJson(JSONObject().put("s", 7L).put("pi", JSONArray(listOf("a", "", " ", "b"))))
        assertEquals(ContactMemory(lastSeen = 7, firstSeen = 7, productIds = listOf("a", "b")), old)
    }

    @Test fun logEntryAndKeywordRuleFallbacks() {
        val e = LogEntry(5, "com.whatsapp", "Ali", "hi", ReplyKind.PRODUCT, LogStatus.LIMIT)
        assertEquals(e, LogEntry.fromJson(JSONObject(e.toJson().toString())))
        val damaged = LogEntry.fromJson(JSONObject().put("t", 1L).put("k", "GONE"))
        // An unknown kind falls back to DEFAULT, and a missing status to SENT.
        assertEquals(ReplyKind.DEFAULT, damaged.kind)
        assertEquals(LogStatus.SENT, damaged.status)

        val r = KeywordRule("r1", listOf("price", "rate"), listOf("a", "b"), MatchMode.STARTS_WITH, false)
        assertEquals(r, KeywordRule.fromJson(JSONObject(r.toJson().toString())))
        val loose = KeywordRule.fromJson(JSONObject(r.toJson().toString()).put("mode", "FUZZY").apply { remove("enabled") })
        // An unknown mode reads as CONTAINS and a missing enabled as true.
        assertEquals(r.copy(mode = MatchMode.CONTAINS, enabled = true), loose)
        // Missing keywords makes fromJson throw.
        assertThrows(JSONException::class.java) { KeywordRule.fromJson(JSONObject().put("id", "x").put("replies", JSONArray())) }
    }

    @Test fun productSaleAndWebOrder() {
        val p = WebCatalog.product("9", "Netflix", "500", "d", listOf(PriceOption("1 Month", "500")))
            .copy(keywords = listOf("nf"))
        assertEquals(p, Product.fromJson(JSONObject(p.toJson().toString())))
        assertEquals(Product("x", "", ""), Product.fromJson(JSONObject().put("id", "x")))
        assertEquals(PriceOption("", "7"), PriceOption.fromJson(JSONObject().put("price", "7")))

        val sale = Sale("s1", 1, "0300", "Ali", "Netflix", 500, 300, "Cash", 2, 6, 3, "a@b.c")
        // An empty status is not written, so no "wst" key appears.
        assertFalse(sale.toJson().has("wst"))
        val paid = sale.copy(status = "completed")
        assertEquals(paid, Sale.fromJson(JSONObject(paid.toJson().toString())))
        assertEquals(Sale("s2", 0, "", "", "", 0, 0, ""), Sale.fromJson(JSONObject().put("id", "s2")))

        val o = WebOrder.fromJson(JSONObject("""{"id":"w1","t":8,"n":"Ali","ph":"0300","p":"Netflix","a":900,"st":"wc-On-Hold"}"""))
        // The status loses its "wc-" prefix and is lowercased, so "wc-On-Hold" becomes "on-hold".
        assertEquals(WebOrder("w1", 8, "Ali", "0300", "Netflix", 900, "on-hold"), o)
        // toSale sets payMethod "Website" and cost 0, keeps the status and swaps the name and
        // phone order into Sale's fields.
        assertEquals(Sale("w1", 8, "0300", "Ali", "Netflix", 900, 0, "Website", status = "on-hold"), o.toSale())
        assertEquals("", WebOrder.fromJson(JSONObject().put("id", "w2")).status)
    }
}
