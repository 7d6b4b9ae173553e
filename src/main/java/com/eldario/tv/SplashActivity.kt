package com.eldario.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Launcher. Plays the intro clip full screen according to [Prefs.introMode]
 * ("sound", "mute" = volume 0, "off" = skipped) and then opens
 * [LoginActivity], which forwards to the profile picker when an account is
 * stored. The end of the clip, a playback error or any key moves on.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var introView: PlayerView

    /** The intro player; null while stopped. */
    var player: ExoPlayer? = null
        private set

    /** Set once [LoginActivity] has been opened, so it is opened only once. */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Prefs.introMode(this) == "off") { next(); return }
        setContentView(R.layout.activity_splash)
        introView = findViewById(R.id.intro)
        introView.useController = false
    }

    override fun onStart() {
        super.onStart()
        // Coming back after a stop plays the clip again from the start.
        if (done || player != null) return
        val p = PlayerFactory.create(this)
        if (Prefs.introMode(this) == "mute") p.volume = 0f
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) next()
            }

            override fun onPlayerError(error: PlaybackException) = next()
        })
        introView.player = p
        player = p
        p.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://$packageName/${R.raw.intro}")))
        p.prepare()
        p.playWhenReady = true
    }

    override fun onStop() {
        super.onStop()
        release()
    }

    /** Any key skips the intro. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) next()
        return true
    }

    private fun release() {
        if (::introView.isInitialized) introView.player = null
        player?.release()
        player = null
    }

    private fun next() {
        if (done) return
        done = true
        release()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
