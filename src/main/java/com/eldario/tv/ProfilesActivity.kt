/*
 * Sends a user with no account to LoginActivity, and otherwise shows the profiles in a horizontal
 * list whose taps go through onProfile. A protected profile first passes askPin. Then the profile
 * is either entered or edited, depending on the shared manage flag. The flag is read when the PIN
 * is confirmed, not when the dialog opens. Saving or deleting in the dialogs calls refresh, which
 * rebuilds the adapter items from Profiles.all.
 */
package com.eldario.tv

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * "Who's watching?" profile picker: a row of profiles, a 4-digit PIN on the
 * ones that have one, and a Manage mode to add / edit / delete (up to 5).
 */
class ProfilesActivity : AppCompatActivity() {

    /**
     * The callback passes the tapped item on, with null standing for the add tile.
     */
    private val adapter = ProfileAdapter { onProfile(it) }
    /**
     * Flipped by the manage button and read by refresh, onProfile and the PIN dialog's OK handler.
     */
    private var manage = false
    private lateinit var manageButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return keeps setContentView and the view lookups from running on an activity that is
        // already finishing.
        if (!Prefs.hasAccount(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // Runs before refresh, so the first Profiles.all read comes after it.
        Profiles.ensureDefault(this)
        setContentView(R.layout.activity_profiles)

        val list = findViewById<RecyclerView>(R.id.profiles)
        list.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        list.itemAnimator = null
        list.adapter = adapter

        manageButton = findViewById(R.id.manage)
        zoomOnFocus(manageButton, 1.04f)
        manageButton.setOnClickListener {
            manage = !manage
            refresh()
        }

        refresh()
        // Posting waits until the list has laid out its children; the ?. skips focusing when there
        // is no first child.
        list.post { list.getChildAt(0)?.requestFocus() }
    }

    private fun refresh() {
        val profiles = Profiles.all(this)
        adapter.manage = manage
        // A trailing null is the "add profile" tile, shown while there is room.
        adapter.items = if (profiles.size < Profiles.MAX) profiles + listOf(null) else profiles
        manageButton.setText(if (manage) R.string.done else R.string.manage_profiles)
    }

    private fun onProfile(profile: Profile?) {
        when {
            profile == null -> edit(null) // add
            // A PIN that is null or empty lets the profile enter, or be edited, directly.
            !profile.pin.isNullOrEmpty() -> askPin(profile)
            manage -> edit(profile) // edit
            else -> enter(profile)
        }
    }

    private fun enter(profile: Profile) {
        Profiles.setCurrent(this, profile.id)
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing means Back from HomeActivity does not come back to this picker.
        finish()
    }

    private fun askPin(profile: Profile) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            gravity = Gravity.CENTER
            textSize = 24f
            hint = "••••"
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.enter_pin_for, profile.name))
            .setView(padded(input))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (input.text.toString() == profile.pin) { if (manage) edit(profile) else enter(profile) }
                else toast(this, getString(R.string.wrong_pin))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Asks for focus once the dialog is showing, so the digits go straight into the field.
        input.requestFocus()
    }

    private fun edit(profile: Profile?) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null)
        val name = view.findViewById<EditText>(R.id.profile_name)
        val pin = view.findViewById<EditText>(R.id.profile_pin)
        val avatarsRow = view.findViewById<LinearLayout>(R.id.avatars)

        // A var captured by every cell's click handler and by the save handler, so the last avatar
        // picked is the one saved; a new profile starts with a random avatar.
        var avatar = profile?.avatar ?: Profiles.AVATARS.random()
        name.setText(profile?.name ?: "")
        pin.setText(profile?.pin ?: "")

        // Build one avatar cell per emoji, then split them into as many rows
        // as needed for the screen width.
        val perRow = ((resources.configuration.screenWidthDp - 110) / 52).coerceIn(5, 8)
        val size = dp(this, 46)
        val avatarViews = Profiles.AVATARS.map { emoji ->
            TextView(this).apply {
                text = emoji
                textSize = 22f
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_avatar)
                isFocusable = true
                isClickable = true
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = dp(this@ProfilesActivity, 6)
                    bottomMargin = dp(this@ProfilesActivity, 6)
                }
            }
        }
        // With screenWidthDp 960, (960-110)/52 = 16 is clamped to 8, so 12 avatars give rows of 8
        // and 4; with 320, 210/52 = 4 is raised to 5.
        avatarViews.chunked(perRow).forEach { row ->
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEach { cell ->
                cell.setOnClickListener { avatar = cell.text.toString(); markSelected(avatarViews, avatar) }
                line.addView(cell)
            }
            avatarsRow.addView(line)
        }
        // Highlights the starting avatar before any click; markSelected sets activated only on the
        // cell whose text equals it.
        markSelected(avatarViews, avatar)

        val builder = AlertDialog.Builder(this)
            .setTitle(if (profile == null) R.string.new_profile else R.string.edit_profile)
            .setView(view)
            .setPositiveButton(R.string.save, null) // validated below
            .setNegativeButton(R.string.cancel, null)
        // Delete is offered only for an existing profile while more than one exists, so the last
        // profile cannot be removed here.
        if (profile != null && Profiles.all(this).size > 1) {
            builder.setNeutralButton(R.string.delete) { _, _ -> confirmDelete(profile) }
        }
        // show() must come first, because getButton returns the button only after the dialog is
        // built. Replacing its click listener also removes the automatic dismiss.
        val dialog = builder.show()

        // Validate before saving so the dialog only closes on success.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val n = name.text.toString().trim()
            // After trimming, an empty PIN means no PIN. "1234" is accepted, while "12" is
            // rejected and keeps the dialog open.
            val p = pin.text.toString().trim()
            when {
                n.isEmpty() -> toast(this, getString(R.string.name_required))
                p.isNotEmpty() && p.length != 4 -> toast(this, getString(R.string.pin_must_be_4))
                else -> {
                    // Keeps the existing id when editing and takes Profiles.newId() when adding.
                    Profiles.upsert(
                        this,
                        Profile(profile?.id ?: Profiles.newId(), n, avatar, p),
                    )
                    dialog.dismiss()
                    // Rebuilds the list, so a new profile appears and the add tile goes away once
                    // MAX is reached.
                    refresh()
                }
            }
        }
    }

    private fun markSelected(avatarViews: List<TextView>, avatar: String) {
        avatarViews.forEach { it.isActivated = it.text.toString() == avatar }
    }

    private fun confirmDelete(profile: Profile) {
        // Opened from the neutral button, which has already closed the edit dialog; confirming
        // deletes and then calls refresh.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_confirm, profile.name))
            .setPositiveButton(R.string.delete) { _, _ -> Profiles.delete(this, profile.id); refresh() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Wraps a widget in a padded frame for use as dialog content. */
    private fun padded(v: View): View = FrameLayout(this).apply {
        // Side and top padding only; the bottom is left at 0.
        setPadding(dp(this@ProfilesActivity, 24), dp(this@ProfilesActivity, 12), dp(this@ProfilesActivity, 24), 0)
        addView(v)
    }
}
