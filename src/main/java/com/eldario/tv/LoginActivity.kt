package com.eldario.tv

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Customer login. While logging in we first refresh the remote config, then
 * authenticate. After a successful login we remember the account and move on
 * to the profile picker.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Normally straight to the profile picker if an account is already stored.
        // Opened with EXTRA_ADD we instead keep the form so the user can add
        // another account.
        val addingAnother = intent.getBooleanExtra(EXTRA_ADD, false)
        // Returning right after goHome() matters: goHome() calls finish(), but onCreate would
        // otherwise go on to inflate the form and wire listeners.
        if (Prefs.hasAccount(this) && !addingAnother) {
            goHome(); return
        }
        setContentView(R.layout.activity_login)

        val userEt = findViewById<EditText>(R.id.user)
        val passEt = findViewById<EditText>(R.id.pass)
        val loginBtn = findViewById<Button>(R.id.login)
        val progress = findViewById<ProgressBar>(R.id.progress)
        zoomOnFocus(loginBtn, 1.04f)

        // Show/hide password toggle (eye icon).
        val toggleBtn = findViewById<ImageView>(R.id.toggle_pass)
        var visible = false
        toggleBtn.setOnClickListener {
            visible = !visible
            // Changing inputType can move the cursor, so the end is saved and put back, clamped to
            // 0..length so setSelection always gets a valid index.
            val selEnd = passEt.selectionEnd
            passEt.inputType = InputType.TYPE_CLASS_TEXT or
                (if (visible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                 else InputType.TYPE_TEXT_VARIATION_PASSWORD)
            passEt.setSelection(selEnd.coerceIn(0, passEt.text.length))
            toggleBtn.alpha = if (visible) 1f else 0.55f
        }

        loginBtn.setOnClickListener {
            // Both fields are trimmed, so whitespace-only input counts as empty.
            val u = userEt.text.toString().trim()
            val p = passEt.text.toString().trim()
            if (u.isEmpty() || p.isEmpty()) {
                toast(this, getString(R.string.fill_fields)); return@setOnClickListener
            }
            // Disabled until the attempt ends, so repeated clicks can't start parallel logins.
            loginBtn.isEnabled = false
            progress.visibility = View.VISIBLE
            lifecycleScope.launch {
                try {
                    // Pull the latest config first.
                    RemoteConfig.refresh(this@LoginActivity)
                    // Then authenticate.
                    val server = Servers.login(this@LoginActivity, u, p)
                    // The account is stored only after both the refresh and the login succeed. An
                    // exception in either skips this and goHome().
                    Prefs.addAccount(this@LoginActivity, u, p, server)
                    goHome()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    toast(this@LoginActivity, friendly(e))
                } finally {
                    loginBtn.isEnabled = true
                    progress.visibility = View.GONE
                }
            }
        }

        // Support contact from the remote config.
        RemoteConfig.support(this)?.let {
            findViewById<TextView>(R.id.support).text = it
        }
        userEt.requestFocus()
    }

    private fun goHome() {
        // CLEAR_TASK with NEW_TASK leaves the profile picker as the only activity, so Back cannot
        // return to the login form.
        startActivity(Intent(this, ProfilesActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        /** Open the login form to ADD another account instead of auto-advancing. */
        const val EXTRA_ADD = "add_account"
    }
}
