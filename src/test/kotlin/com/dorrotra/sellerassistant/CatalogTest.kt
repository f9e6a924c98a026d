/*
 * Plain JVM tests for Catalog's message matching and text output, WebCatalog's merge of site
 * products and the Templates defaults. find must pick the products whose names or keywords fit
 * most query words, allowing for typos and preferring site products. directQuote, isListRequest
 * and isPriceFollowUp sort customer messages by intent. pickVariants and durationDays map spoken
 * durations onto price options. line and renderList build the reply text. The helpers p and v keep
 * fixtures short.
 */
package com.dorrotra.sellerassistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogTest {
    /**
     * The id is derived from the name, so whole Product values can be compared. An empty siteId
     * marks a manual product.
     */
    private fun p(name: String, siteId: String = "", price: String = "", keywords: List<String> = emptyList(),
                  variants: List<PriceOption> = emptyList()) =
        Product("id-$name", name, price, keywords = keywords, siteId = siteId, variants = variants)
    private fun v(label: String, price: String) = PriceOption(label, price)

    @Test fun findScoresDistinctWordsFuzzily() {
        val netflix = p("Netflix 4K Premium 1 Month")
        val family = p("Netflix Family Sharing")
        val spotify = p("Spotify Premium")
        val yt = p("YouTube", keywords = listOf("YT Music"))
        val all = listOf(netflix, family, spotify, yt)
        // The query shares "netflix" and "month" with the 4K product but only "netflix" with
        // Family Sharing, so only the first is returned.
        assertEquals(listOf(netflix), Catalog.find("Netflix 1 month price?", all))
        // The typo "netflx" still counts as netflix, and "family" settles the choice.
        assertEquals(listOf(family), Catalog.find("netflx family", all))
        assertEquals(listOf(spotify), Catalog.find("spot ka rate", all))
        // "yt" matches through the keyword "YT Music", not the name.
        assertEquals(listOf(yt), Catalog.find("yt 6 months", all))
        // A bare fragment "net" plus "price" must find nothing, and the next line shows similar
        // does not accept "net" for netflix.
        assertEquals(emptyList<Product>(), Catalog.find("net price", all))
        assertFalse(Catalog.similar("net", "netflix"))
        // Both strings misspell a product name, yet only "netfliks" passes, so the tolerance is
        // narrow.
        assertTrue(Catalog.similar("netfliks", "netflix"))
        assertFalse(Catalog.similar("spotfi", "spotify"))
    }

    @Test fun findPrefersSiteProductsThenLooseFallback() {
        val manual = p("Netflix")
        val site = p("Netflix | Premium Store", siteId = "7")
        val manualFamily = p("Netflix Family")
        // When a manual and a site product match equally, the site one wins.
        assertEquals(listOf(site), Catalog.find("netflix", listOf(manual, site)))
        // A manual product matching more words beats a site product matching fewer.
        assertEquals(listOf(manualFamily), Catalog.find("netflix family", listOf(manualFamily, site)))
        val basic = p("Netflix Basic")
        val hd = p("Netflix HD")
        // Equal matches are all returned in input order.
        assertEquals(listOf(basic, hd), Catalog.find("netflix", listOf(basic, hd)))

        val offer = p("Premium Offer")
        // Nothing matches both words, so the one product sharing "premium" is returned as a loose
        // fallback.
        assertEquals(listOf(offer), Catalog.find("premium xyz", listOf(offer, p("Spotify"))))
        // With two loose candidates the fallback gives up and returns nothing.
        assertEquals(emptyList<Product>(), Catalog.find("premium xyz", listOf(offer, p("Premium Deal"))))
        // A loose match on "monthly" alone is not enough for the fallback.
        assertEquals(emptyList<Product>(), Catalog.find("monthly xyz", listOf(p("Monthly Basic"))))
    }

    @Test fun intentChecks() {
        val netflix = listOf(p("Netflix 1 Month"))
        assertTrue(Catalog.directQuote("netflix 1 month ka price?", netflix))
        assertTrue(Catalog.directQuote("netflx chahiye", netflix))
        // Asking when a product arrives is not a price question, even with the product named.
        assertFalse(Catalog.directQuote("netflix kab milega", netflix))

        // Case and the hyphen in "Price-List" must not stop the match.
        assertTrue(Catalog.isListRequest("Price-List bhejo"))
        assertTrue(Catalog.isListRequest("Kya kya hai?"))
        assertTrue(Catalog.isListRequest("price kya hai"))
        // "listing" must not count as the word "list".
        assertFalse(Catalog.isListRequest("listing kab hogi"))
        assertFalse(Catalog.isListRequest("kya hai"))
        // A product name plus "price" is a product question, not a request for the full list.
        assertFalse(Catalog.isListRequest("netflix price"))
        // Extra phrases passed in are matched after the same hyphen and case handling.
        assertTrue(Catalog.isListRequest("send Menu-Card", listOf("menu card")))
        // A phrase made only of punctuation must not match an empty message.
        assertFalse(Catalog.isListRequest("", listOf("!!")))

        assertTrue(Catalog.isPriceFollowUp("aur 6 month ka?"))
        assertTrue(Catalog.isPriceFollowUp("iski kya price hai"))
        // "aur kya" has no price or duration, so it is not a follow-up.
        assertFalse(Catalog.isPriceFollowUp("aur kya"))
        // A message naming a product is not a follow-up.
        assertFalse(Catalog.isPriceFollowUp("6 month netflix"))
    }

    @Test fun pickVariantsByDuration() {
        val single = v("Single 1 Month", "300")
        val fam = v("Family 1 Month", "500")
        val two = v("2 Months", "550")
        val six = v("6 Months", "1500")
        val year = v("1 Year", "2500")
        // The "3 Months" option has a blank price, so it can never be picked.
        val prod = p("Netflix", variants = listOf(single, fam, two, v("3 Months", " "), six, year))
        // "ek month" returns both one-month plans when no plan word narrows it.
        assertEquals(listOf(single, fam), Catalog.pickVariants(prod, "ek month ka price"))
        assertEquals(listOf(fam), Catalog.pickVariants(prod, "family monthly"))
        // Spoken counts such as "do" and "chhe" are read as 2 and 6.
        assertEquals(listOf(two), Catalog.pickVariants(prod, "do mahine"))
        assertEquals(listOf(six), Catalog.pickVariants(prod, "chhe mahine"))
        // Twelve months and "yearly" both resolve to the "1 Year" option.
        assertEquals(listOf(year), Catalog.pickVariants(prod, "12 months"))
        assertEquals(listOf(year), Catalog.pickVariants(prod, "yearly plan"))
        // Three months only matches the blank-priced option, so the result is empty.
        assertEquals(emptyList<PriceOption>(), Catalog.pickVariants(prod, "teen month"))
        // No duration in the message gives an empty list, not every option.
        assertEquals(emptyList<PriceOption>(), Catalog.pickVariants(prod, "price batao"))
        // Six months counts as 180 days, at 30 days per month.
        assertEquals(180, Catalog.durationDays("6-month"))
        // Huge counts clamp to Int.MAX_VALUE instead of overflowing.
        assertEquals(Int.MAX_VALUE, Catalog.durationDays("99999999999 days"))
        assertEquals(Int.MAX_VALUE, Catalog.durationDays("9999999 years"))
    }

    @Test fun lineGroupsByPlanOrListsFlat() {
        // The output puts Single before Family and 1 Month before 1 Year, whatever the input
        // order. The hyphen in "Single - 1 Year" is dropped from the plan name.
        val grouped = p("Netflix", variants = listOf(v("Family 1 Year", "5000"), v("Single 1 Month", "300"),
            v("Single - 1 Year", "3000"), v("Family 1 Month", "500")))
        assertEquals("*Netflix*\n\n*Single*\n1 Month – 300\n1 Year – 3000\n\n*Family*\n1 Month – 500\n1 Year – 5000",
            Catalog.line(grouped))
        // The " | Best Store" suffix is cut from the name. The spaced duplicate of "1 Month" is
        // merged, the blank-priced "6 Months" is left out, and options sort by duration with
        // Lifetime last.
        val site = WebCatalog.product("9", "Spotify | Best Store", "", variants = listOf(v("Lifetime", "9000"),
            v("1 Year", "2500"), v(" 1  Month ", "300"), v("1 Month", "300"), v("6 Months", "")))
        assertEquals("*Spotify*\n1 Month – 300\n1 Year – 2500\nLifetime – 9000", Catalog.line(site))
        // Each plan has only one option here, so no headings are made and input order stays.
        val oneEach = p("Canva", variants = listOf(v("Team 1 Month", "900"), v("Solo 1 Month", "400")))
        assertEquals("*Canva*\nTeam 1 Month – 900\nSolo 1 Month – 400", Catalog.line(oneEach))
        // Name and price are trimmed.
        assertEquals("*Zoom* – 800", Catalog.line(p(" Zoom ", price = " 800 ")))
        // A blank header is left out, products are separated by a blank line, and the footer is
        // trimmed.
        assertEquals("*A* – 1\n\n*B*\n\nReply", Catalog.renderList(listOf(p("A", price = "1"), p("B")), "  ", " Reply "))
    }

    @Test fun webCatalogReplaceKeepsManualAndDedupesSite() {
        val manual = p("Manual")
        val old = WebCatalog.product("1", "Old", "10")
        val current = listOf(old, manual)
        val a = WebCatalog.product("2", "A", "20")
        // A null site list leaves the current products untouched.
        assertEquals(current, WebCatalog.replace(current, null))
        // An empty site list removes all site products but keeps manual ones.
        assertEquals(listOf(manual), WebCatalog.replace(current, emptyList()))
        // Site products go after the manual ones. A repeated id keeps only its first entry.
        assertEquals(listOf(manual, a), WebCatalog.replace(current, listOf(a, WebCatalog.product("2", "A again", "30"))))
    }

    @Test fun templatesCoverBothLanguages() {
        // Runs for every Lang value, so adding a language without templates fails here.
        for (lang in Lang.values()) {
            val texts = listOf(Templates.welcome(lang), Templates.default(lang), Templates.closed(lang),
                Templates.paymentDone(lang), Templates.greeting(lang), Templates.notInList(lang),
                Templates.catalogHeader(lang), Templates.catalogFooter(lang))
            assertTrue("$lang", texts.all { it.isNotBlank() })
            val rule = Templates.rules(lang).single()
            assertTrue(rule.enabled && rule.keywords.isNotEmpty() && rule.replies.all { it.isNotBlank() })
            val menu = Templates.menu(lang)
            assertTrue(menu.items.isNotEmpty() && menu.header.isNotBlank())
            assertEquals("Item 2", menu.find("m-p2")?.title)
        }
    }
}
