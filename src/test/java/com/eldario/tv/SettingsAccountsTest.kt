/*
 * Drives the settings screen through its radio choices, clearing history and managing accounts,
 * and checks the stored values and the intents each action starts. Dialogs are answered through
 * the latest AlertDialog, and the main looper is idled afterwards so their handlers finish before
 * the checks.
 */
package com.eldario.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.eldario.tv.TestPanel.app
import com.eldario.tv.TestPanel.dialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11-12: the settings choices and history, and the accounts. */
@RunWith(RobolectricTestRunner::class)
class SettingsAccountsTest {

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Confirms the latest dialog, then idles the main looper so its positive handler completes.
     */
    private fun ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks item [i] of the accounts list. */
    private fun pick(i: Int) {
        // The list view's shadow simulates a tap on row i.
        shadowOf(dialog().listView).performItemClick(i)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The intent the activity last asked to start, as recorded by Robolectric.
     */
    private fun opened(a: Activity): Intent = shadowOf(a).nextStartedActivity

    @Test fun eachChoiceStoresItsValueAndHistoryIsClearedAfterConfirming() {
        TestPanel.signedIn()
        Library.addRecent(app, ContentType.MOVIES, StreamItem("1001", "Canción del río", null, "mp4", 8.4, 0))
        val a = settings()
        // Maps each radio button to a check of the value it should store; rb_hero_on stores mute.
        val stored = mapOf(
            R.id.rb_intro_sound to { Prefs.introMode(app) == "sound" }, R.id.rb_intro_mute to { Prefs.introMode(app) == "mute" },
            R.id.rb_intro_off to { Prefs.introMode(app) == "off" }, R.id.rb_hero_on to { Prefs.heroTrailerMode(app) == "mute" },
            R.id.rb_hero_sound to { Prefs.heroTrailerMode(app) == "sound" }, R.id.rb_hero_off to { Prefs.heroTrailerMode(app) == "off" },
            R.id.rb_m3u8 to { Prefs.liveFormat(app) == "m3u8" }, R.id.rb_ts to { Prefs.liveFormat(app) == "ts" },
        )
        // Each one is checked after another of its group, so every click has something to change.
        listOf(R.id.rb_intro_off, R.id.rb_intro_mute, R.id.rb_intro_sound, R.id.rb_hero_sound, R.id.rb_hero_off,
            R.id.rb_hero_on, R.id.rb_m3u8, R.id.rb_ts).forEach { id ->
            a.findViewById<RadioButton>(id).performClick()
            // The resource entry name labels a failing assertion.
            assertTrue(a.resources.getResourceEntryName(id), stored.getValue(id)())
        }

        a.findViewById<View>(R.id.btn_clear_history).performClick()
        // Clicking only opens the confirmation, so the recent movie is still there.
        assertEquals(1, Library.recents(app, ContentType.MOVIES).size) // only asked so far
        ok()
        assertTrue(Library.recents(app, ContentType.MOVIES).isEmpty())
    }

    @Test fun accountsSwitchAddAndLogOutToTheNextAccountThenToLogIn() {
        TestPanel.signedIn()
        // Read before addAccount makes vencida the current account.
        val demo = Prefs.currentAccount(app)!!.id
        Prefs.addAccount(app, "vencida", "vencida1234", TestPanel.panel.url)
        val a = settings()
        a.findViewById<View>(R.id.btn_switch_account).performClick()
        pick(0)
        assertEquals(demo, Prefs.currentAccount(app)!!.id)
        val profiles = opened(a)
        assertEquals(ProfilesActivity::class.java.name, profiles.component!!.className)
        // Switching starts profiles with CLEAR_TASK, so the old back stack is dropped.
        assertTrue(profiles.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val b = settings()
        b.findViewById<View>(R.id.btn_switch_account).performClick()
        pick(2) // add another: the log-in form stays open despite the stored accounts
        val add = opened(b)
        // EXTRA_ADD keeps LoginActivity open, which otherwise forwards when an account exists.
        assertTrue(add.getBooleanExtra(LoginActivity.EXTRA_ADD, false))
        assertFalse(Robolectric.buildActivity(LoginActivity::class.java, add).setup().get().isFinishing)

        b.findViewById<View>(R.id.btn_logout).performClick()
        ok()
        // Logging out of demo removes it and leaves vencida, for which profiles opens.
        assertEquals(listOf("vencida"), Prefs.accounts(app).map { it.user })
        assertEquals(ProfilesActivity::class.java.name, opened(b).component!!.className)
        val c = settings()
        c.findViewById<View>(R.id.btn_logout).performClick()
        ok()
        // Logging out of the last account leaves none, so login opens.
        assertFalse(Prefs.hasAccount(app))
        assertEquals(LoginActivity::class.java.name, opened(c).component!!.className)
    }
}
