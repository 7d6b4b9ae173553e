/*
 * Walks the start of the app: the intro clip in its two modes, the log-in form against the panel,
 * and the profile picker with a PIN. Each step reads the intent Robolectric recorded to check
 * which screen comes next, and intents are passed on into the following screen.
 */
package com.eldario.tv

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.eldario.tv.TestPanel.app
import com.eldario.tv.TestPanel.cell
import com.eldario.tv.TestPanel.dialog
import com.eldario.tv.TestPanel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-3: the intro, the log-in against the panel and the profile picker. */
@RunWith(RobolectricTestRunner::class)
class StartLoginProfilesTest {

    @Test fun introPlaysOrIsSkippedThenLoginForwardsAStoredAccount() {
        // Default "sound": the clip plays and a key moves on to the log-in.
        val intro = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Volume 1 shows that the default sound mode plays the clip unmuted.
        assertEquals(1f, intro.player!!.volume)
        intro.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(LoginActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)

        Prefs.setIntroMode(app, "off")
        // With the intro off, the splash goes straight to log-in without waiting for a key.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val login = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        TestPanel.signedIn()
        val a = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        // Once an account exists, the log-in screen finishes at once and forwards to profiles.
        assertTrue(a.isFinishing)
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun logInStoresTheAccountAndOpensProfiles() {
        // Only the server list is set, so no account exists yet.
        TestPanel.point()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = a.findViewById<View>(R.id.login)
        a.findViewById<EditText>(R.id.user).setText(TestPanel.USER)
        login.performClick()
        // The password is empty, so fill_fields is shown and nothing is stored.
        assertEquals(a.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.hasAccount(app))

        a.findViewById<EditText>(R.id.pass).setText(TestPanel.PASS)
        login.performClick()
        // The log-in checks the panel, so the test waits up to 20 seconds for the screen to close.
        assertTrue(waitFor(20_000) { a.isFinishing })
        val acc = Prefs.currentAccount(app)!!
        assertEquals(TestPanel.USER to TestPanel.panel.url, acc.user to acc.server)
        assertEquals(ProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun addAProfileWithPinAndEnterItThroughThePrompt() {
        // An account with no current profile, so the picker shows the default profile and the add
        // tile.
        Prefs.addAccount(TestPanel.point(), TestPanel.USER, TestPanel.PASS, TestPanel.panel.url)
        val a = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.profiles)
        cell(list, 1).performClick() // the "add profile" tile after the default one
        val form = dialog()
        form.findViewById<EditText>(R.id.profile_name)!!.setText("Niños")
        form.findViewById<EditText>(R.id.profile_pin)!!.setText("4321")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // single also asserts that the form created exactly one profile with that name.
        val kid = Profiles.all(app).single { it.name == "Niños" }
        assertEquals("4321", kid.pin)

        // Manage mode asks the PIN before the edit form, which shows it, opens.
        val manage = a.findViewById<View>(R.id.manage)
        manage.performClick()
        cell(list, 1).performClick()
        val ask = dialog()
        // The PIN prompt has no profile_name field, which tells it apart from the edit form.
        assertNull(ask.findViewById<EditText>(R.id.profile_name))
        TestPanel.tree(ask.window!!.decorView).filterIsInstance<EditText>().single().setText("4321")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until a new dialog, the edit form, replaces the prompt.
        waitFor { dialog() !== ask }
        assertEquals("4321", dialog().findViewById<EditText>(R.id.profile_pin)!!.text.toString())
        dialog().dismiss()
        // Toggling manage again returns the list to normal picking.
        manage.performClick()

        cell(list, 1).performClick()
        val prompt = dialog()
        TestPanel.tree(prompt.window!!.decorView).filterIsInstance<EditText>().single().setText("4321")
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the right PIN, the profile is entered, becomes current, and home opens.
        waitFor { a.isFinishing }
        assertEquals(kid.id, Profiles.currentId(app))
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
