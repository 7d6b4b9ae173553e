package com.eldario.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: intro, hero trailer and live format choices, profiles, clearing
 * history / favourites, refreshing content, accounts, and about / support.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        choice(Prefs.introMode(this), { Prefs.setIntroMode(this, it) },
            R.id.rb_intro_sound to "sound", R.id.rb_intro_mute to "mute", R.id.rb_intro_off to "off")
        choice(Prefs.heroTrailerMode(this), { Prefs.setHeroTrailerMode(this, it) },
            R.id.rb_hero_on to "mute", R.id.rb_hero_sound to "sound", R.id.rb_hero_off to "off")
        // XtreamApi is built with the format on every Prefs.api call, so live URLs follow at once.
        choice(Prefs.liveFormat(this), { Prefs.setLiveFormat(this, it) },
            R.id.rb_ts to "ts", R.id.rb_m3u8 to "m3u8")

        // Entering a profile from the picker opens a new Home, so the old screens go.
        button(R.id.btn_profiles) { openClean(ProfilesActivity::class.java) }
        button(R.id.btn_clear_history) { confirm(R.string.clear_history) { Library.clearCurrent(this) } }
        button(R.id.btn_clear_favs) { confirm(R.string.clear_favs) { Profiles.clearFavorites(this) } }
        button(R.id.btn_refresh) { refreshContent() }

        findViewById<TextView>(R.id.account).text =
            getString(R.string.account_current, Prefs.currentAccount(this)?.id.orEmpty())
        button(R.id.btn_switch_account) { switchAccount() }
        button(R.id.btn_logout) { logout() }

        findViewById<TextView>(R.id.about).setText(R.string.about_text)
        RemoteConfig.support(this)?.let {
            findViewById<TextView>(R.id.support).apply {
                text = getString(R.string.support_text, it)
                visibility = View.VISIBLE
            }
        }
    }

    /** Checks the radio button whose value is [current]; clicking one stores its value. */
    private fun choice(current: String, set: (String) -> Unit, vararg options: Pair<Int, String>) {
        options.forEach { (id, value) ->
            val rb = findViewById<RadioButton>(id)
            rb.isChecked = value == current
            rb.setOnClickListener { set(value) }
        }
    }

    private fun button(id: Int, onClick: () -> Unit) {
        val v = findViewById<View>(id)
        zoomOnFocus(v, 1.04f)
        v.setOnClickListener { onClick() }
    }

    /** Asks confirm_clear first, then runs [action] and says cleared. */
    private fun confirm(title: Int, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(R.string.confirm_clear)
            .setPositiveButton(R.string.ok) { _, _ -> action(); toast(this, getString(R.string.cleared)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun refreshContent() {
        lifecycleScope.launch {
            // A failed config fetch keeps the stored copy; the catalogues are reloaded either way.
            RemoteConfig.refresh(this@SettingsActivity)
            // XtreamApi recreates the folder on its next call.
            withContext(Dispatchers.IO) { File(cacheDir, "api").deleteRecursively() }
            toast(this@SettingsActivity, getString(R.string.refreshed))
        }
    }

    private fun switchAccount() {
        val accounts = Prefs.accounts(this)
        val current = Prefs.currentAccount(this)?.id
        // The current account is marked; the last item adds another one.
        val items = accounts.map { if (it.id == current) getString(R.string.account_item, it.id) else it.id } +
            getString(R.string.add_account)
        AlertDialog.Builder(this)
            .setTitle(R.string.accounts_title)
            .setItems(items.toTypedArray()) { _, i ->
                when {
                    i == accounts.size -> startActivity(Intent(this, LoginActivity::class.java)
                        .putExtra(LoginActivity.EXTRA_ADD, true))
                    accounts[i].id != current -> {
                        Prefs.switchTo(this, accounts[i].id)
                        openClean(ProfilesActivity::class.java)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun logout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(getString(R.string.logout_confirm_msg, Prefs.currentAccount(this)?.id.orEmpty()))
            .setPositiveButton(R.string.logout) { _, _ ->
                // True when another account is now current: its profiles; otherwise log-in.
                openClean(if (Prefs.clear(this)) ProfilesActivity::class.java else LoginActivity::class.java)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Starts [cls] as the only activity: the screens behind belong to the old account or profile. */
    private fun openClean(cls: Class<*>) {
        startActivity(Intent(this, cls)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
