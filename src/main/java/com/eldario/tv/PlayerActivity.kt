package com.eldario.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Full-screen player. Plays [PlayQueue.items] from the given index; at the
 * end of an item the next one follows. VOD items with a [QueueItem.key]
 * resume where they were left and save their progress when left. Live
 * queues zap with D-pad up / down (and channel up / down).
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var title: TextView

    private var queue: List<QueueItem> = emptyList()
    /** Position in [queue] of the item playing. */
    var index = 0
        private set
    private var live = false

    /** The player; null while the activity is stopped. */
    var player: ExoPlayer? = null
        private set

    /** Where the current item was when the activity stopped (VOD only), so
     *  coming back continues there. */
    private var stoppedAt: Long? = null

    private val hideTitle = Runnable { title.visibility = View.GONE }

    /** Ends move on to the next item; errors show [R.string.playback_error]. */
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                if (index + 1 in queue.indices) play(index + 1) else finish()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) saveProgress()   // paused
        }

        override fun onPlayerError(error: PlaybackException) {
            toast(this@PlayerActivity, getString(R.string.playback_error))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        queue = PlayQueue.items
        index = savedInstanceState?.getInt(EXTRA_INDEX) ?: intent.getIntExtra(EXTRA_INDEX, 0)
        live = intent.getBooleanExtra(EXTRA_LIVE, false)
        // Nothing to play (e.g. the process was restarted and the queue is gone).
        if (index !in queue.indices) { finish(); return }
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        title = findViewById(R.id.title)
    }

    override fun onStart() {
        super.onStart()
        if (player != null || index !in queue.indices) return
        val p = PlayerFactory.create(this)
        p.addListener(listener)
        playerView.player = p
        player = p
        play(index, stoppedAt)
    }

    override fun onStop() {
        super.onStop()
        val p = player ?: return
        saveProgress()
        stoppedAt = if (live) null else p.currentPosition
        playerView.player = null
        p.release()
        player = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_INDEX, index)
    }

    /** Live: up / channel up go to the previous channel, down / channel down to the next. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val step = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
            else -> 0
        }
        if (!live || step == 0) return super.dispatchKeyEvent(event)
        // The key up is swallowed too, so the controller doesn't pop up on zapping.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val i = (index + step).mod(queue.size)   // wraps around the ends
            play(i)
            queue[i].recent?.let { Library.addRecent(this, ContentType.LIVE, it) }
        }
        return true
    }

    /** Leaves the current item (saving its progress) and starts item [i],
     *  at [startAt] or else at its resume position. */
    private fun play(i: Int, startAt: Long? = null) {
        val p = player ?: return
        if (i != index) saveProgress()
        index = i
        stoppedAt = null
        val item = queue[i]
        if (item.seriesId != null && item.episodeId != null) {
            Library.setLastEpisode(this, item.seriesId, item.episodeId)
        }
        val media = MediaItem.fromUri(item.url)
        if (live) p.setMediaItem(media)
        else p.setMediaItem(media, startAt ?: item.key?.let { Library.resumePosition(this, it) } ?: 0L)
        p.prepare()
        p.playWhenReady = true
        showTitle(if (live) getString(R.string.channel_title, i + 1, item.title) else item.title)
    }

    /** Stores the position of the current VOD item, when it has a key and a known duration. */
    private fun saveProgress() {
        val p = player ?: return
        val key = queue.getOrNull(index)?.key ?: return
        Library.saveProgress(this, key, p.currentPosition, p.duration)
    }

    private fun showTitle(text: String) {
        title.text = text
        title.visibility = View.VISIBLE
        title.removeCallbacks(hideTitle)
        title.postDelayed(hideTitle, 4000)
    }

    companion object {
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_LIVE = "live"

        /** Plays [queue] from [index]. [chooseQuality] is accepted for the
         *  callers; there is no quality picker. */
        fun start(
            c: Context, queue: List<QueueItem>, index: Int,
            live: Boolean = false, chooseQuality: Boolean = false,
        ) {
            PlayQueue.items = queue
            c.startActivity(
                Intent(c, PlayerActivity::class.java)
                    .putExtra(EXTRA_INDEX, index).putExtra(EXTRA_LIVE, live)
            )
        }
    }
}
