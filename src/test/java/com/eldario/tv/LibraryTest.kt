/*
 * Checks the Library, Profiles and Prefs storage helpers directly on the Robolectric application
 * context, without building screens. The tests cover resume cut-offs, the capped recents list,
 * favourite order, account replacement, the moving of older preference files into the account
 * store, and the expiry warning window. Preferences are written with commit, so the data is saved
 * before the helper reads it.
 */
package com.eldario.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val c: Context = TestPanel.app
    /**
     * An item whose id and name come from the number; ids are compared as strings.
     */
    private fun item(id: Int) = StreamItem("$id", "T$id", null, "mp4", 0.0, 0)

    @Test fun resumeFinishedAndRecents() {
        // Saves a position against a 100000 ms duration and reads back the resume point in one
        // step.
        val resume = { pos: Long -> Library.saveProgress(c, "m_1", pos, 100_000); Library.resumePosition(c, "m_1") }
        // Exactly 30000 resumes at 0 while 30001 is kept, so a position must be above 30000 to be
        // resumable.
        assertEquals(0L, resume(30_000))
        assertEquals(30_001L, resume(30_001))
        assertEquals(94_999L, resume(94_999))
        assertFalse(Library.isFinished(c, "m_1"))
        // 95000 of 100000 is 95%: the resume point drops to 0 and the movie counts as finished.
        assertEquals(0L, resume(95_000))
        assertTrue(Library.isFinished(c, "m_1"))

        (1..45).forEach { Library.addRecent(c, ContentType.MOVIES, item(it)) }
        Library.addRecent(c, ContentType.MOVIES, item(10))
        val ids = Library.recents(c, ContentType.MOVIES).map { it.id }
        // Re-adding 10 moves it to the front without a duplicate. The list keeps 40 entries, so
        // items 1 to 5 are dropped: 45 downTo 6 is 40 ids, minus 10, plus 10 at the front.
        assertEquals(listOf("10") + (45 downTo 6).filter { it != 10 }.map { "$it" }, ids)
    }

    @Test fun newFavouritesGoFirstAndToggleOffRemovesOnlyThatOne() {
        // Gives Profiles a current profile to store favourites under.
        TestPanel.signedIn()
        listOf(1, 2, 3).forEach { assertTrue(Profiles.toggleFavorite(c, ContentType.SERIES, item(it))) }
        // toggleFavorite returns true on adding and false on removing. After 1, 2, 3 and removing
        // 2, the newest-first order is 3 then 1.
        assertFalse(Profiles.toggleFavorite(c, ContentType.SERIES, item(2)))
        assertEquals(listOf("3", "1"), Profiles.favorites(c, ContentType.SERIES).map { it.id })
    }

    @Test fun addingAStoredAccountAgainReplacesItAtTheEndAsCurrent() {
        Prefs.addAccount(c, "ana", "1", "http://uno.test")
        Prefs.addAccount(c, "bea", "2", "http://dos.test")
        Prefs.addAccount(c, "ana", "3", "http://uno.test")
        // An account id is the user, an at sign, and the server URL without its scheme. Re-adding
        // ana removes her old entry and appends the new one.
        assertEquals(listOf("bea@dos.test", "ana@uno.test"), Prefs.accounts(c).map { it.id })
        assertEquals(SavedAccount("ana@uno.test", "ana", "3", "http://uno.test"), Prefs.currentAccount(c))
    }

    @Test fun legacyAccountAndProfilesAreMigrated() {
        val cuenta = c.getSharedPreferences("cuenta", Context.MODE_PRIVATE)
        // The older cuenta file holds the user, password, server and expiry under the keys u, p,
        // server and exp.
        cuenta.edit().putString("u", "old").putString("p", "pw").putString("server", "http://viejo.test:80")
            .putString("exp", "123").commit()
        val old = SavedAccount("old@viejo.test:80", "old", "pw", "http://viejo.test:80")
        // Read twice: the second read must give the same single account, so the conversion happens
        // only once.
        repeat(2) { assertEquals("converted once", listOf(old), Prefs.accounts(c)) }
        // The stored expiry of 123 is long past, so the warning uses expired_on.
        assertTrue("its expiry too", Prefs.expiryWarning(c)!!.startsWith(c.getString(R.string.expired_on, "")))

        Prefs.addAccount(c, "new", "pw", "http://nuevo.test")
        val legacy = JSONArray().put(JSONObject().put("id", "p1").put("name", "Papá").put("avatar", "🐶").put("pin", ""))
        c.getSharedPreferences("perfiles", Context.MODE_PRIVATE).edit().putString("list", legacy.toString()).commit()
        // The older perfiles list goes to the first stored account, old, so the current account,
        // new, has no profiles.
        assertEquals("moved to the first account, not the current one", emptyList<Profile>(), Profiles.all(c))
        Prefs.switchTo(c, old.id)
        assertEquals(listOf(Profile("p1", "Papá", "🐶", "")), Profiles.all(c))
        // After the move the perfiles file is left empty.
        assertTrue(c.getSharedPreferences("perfiles", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test fun expiryWarningOnlyWithinThreeDaysOrAfter() {
        Prefs.addAccount(c, "ana", "1", "http://uno.test")
        val now = System.currentTimeMillis() / 1000
        // Expiry is in seconds, matching now. The warning is computed right after each value is
        // set.
        val warn = { secs: Long? -> Prefs.setExpiry(c, secs); Prefs.expiryWarning(c) }
        assertTrue(warn(now - 86400)!!.startsWith(c.getString(R.string.expired_on, "")))
        // Three days and an hour ahead is outside the warning window; no expiry at all also gives
        // no warning.
        assertNull(warn(now + 3 * 86400 + 3600))
        assertNull(warn(null))
    }
}
