/*
 * Checks the size and age limits Store puts on what it remembers, and that those limits hold after
 * a reload. The test reaches Store's private contacts map by reflection so it can fill the map
 * past its cap directly. freshApp acts as a restart that reads the preferences back.
 */
package com.dorrotra.sellerassistant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreMemoryTest {
    /**
     * Milliseconds in one day.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before fun setUp() = freshApp()

    private fun entry(time: Long, preview: String) =
        LogEntry(time, PKG_WHATSAPP, "Ali", preview, ReplyKind.KEYWORD, LogStatus.SENT)

    @Suppress("UNCHECKED_CAST")
    private fun contactMap() = Store::class.java.getDeclaredField("contacts")
        .apply { isAccessible = true }.get(null) as HashMap<String, ContactMemory>

    @Test fun contactsKeepFirstSeenAndDropLeastRecentOverCap() {
        Store.touchContact("a", 100)
        Store.touchContact("a", 200)
        Store.touchContact("b", 300)
        // A second touch moves lastSeen to 200 but keeps firstSeen at 100.
        assertEquals(ContactMemory(lastSeen = 200, firstSeen = 100), Store.contact("a"))
        // The count is inclusive: from 101 only b (first seen at 300) counts, and from 100 a is
        // counted too.
        assertEquals(1, Store.newContactsSince(101))
        assertEquals(2, Store.newContactsSince(100))

        for (i in 0 until 2000) contactMap()["c$i"] = ContactMemory(lastSeen = 10_000L + i, firstSeen = 1)
        // With a, b and the 2000 filled entries, adding this contact makes 2003. The three with
        // the oldest lastSeen are dropped, a (200), b (300) and c0 (10,000), which leaves 2000.
        Store.touchContact("new", 50_000)
        assertEquals(2000, contactMap().size)
        assertNull(Store.contact("a"))
        assertNull(Store.contact("c0"))
        assertNotNull(Store.contact("c1"))

        freshApp()
        // freshApp clears the map and reloads it, so the capped set was saved.
        assertEquals(2000, contactMap().size)
        assertEquals(ContactMemory(lastSeen = 50_000, firstSeen = 50_000), Store.contact("new"))
        assertEquals(1, Store.newContactsSince(50_000))
    }

    @Test fun logKeepsSevenDaysAndNewest200() {
        val now = System.currentTimeMillis()
        Store.log.value = listOf(entry(now - day, "recent"), entry(now - 7 * day, "week"), entry(now - 8 * day, "old"))
        Store.addLog(entry(now, "new"))
        // Entries seven days old or more are pruned when a new one is added, and the newest comes
        // first.
        assertEquals(listOf("new", "recent"), Store.log.value.map { it.preview })

        Store.log.value = (1..250).map { entry(now - it * 1000L, "o$it") }
        Store.addLog(entry(now, "new"))
        // Of the 250 entries plus the new one, only the newest 200 stay: the new entry and o1
        // through o199.
        assertEquals(200, Store.log.value.size)
        assertEquals("new", Store.log.value.first().preview)
        assertEquals("o199", Store.log.value.last().preview)
        freshApp()
        assertEquals(200, Store.log.value.size)

        val stored = JSONArray(listOf(entry(now - day, "kept"), entry(now - 8 * day, "old")).map { it.toJson() })
        // Writing the log straight into the preferences checks that pruning by age also happens on
        // load, not only on add.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fds_seller", Context.MODE_PRIVATE)
            .edit().putString("log", stored.toString()).commit()
        freshApp()
        assertEquals(listOf("kept"), Store.log.value.map { it.preview })
    }
}
