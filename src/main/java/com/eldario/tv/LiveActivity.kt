package com.eldario.tv

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Live TV screen. Categories and a channel list; selecting a channel
 * previews it in the player. Selecting the previewed channel again (or
 * clicking the preview frame) opens it fullscreen.
 *
 * [LiveSession] keeps the preview player and state across a rotation.
 */
class LiveActivity : AppCompatActivity() {

    private lateinit var api: XtreamApi

    private lateinit var categoryList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var playerView: PlayerView
    private lateinit var previewHint: TextView
    private lateinit var nowTitle: TextView
    private lateinit var epgNow: TextView
    private lateinit var epgNext: TextView
    private lateinit var hintFull: TextView
    private lateinit var categoryPanel: View
    private lateinit var categoryTab: TextView

    private lateinit var categoryAdapter: TextListAdapter
    /**
     * The lambdas read favIds when called, so reassigning the set is seen without recreating the
     * adapter.
     */
    private val channelAdapter = ChannelAdapter(
        { onChannel(it) },
        { toggleFavorite(it) },
        { favIds.contains(it.id) },
    )

    private var categories: List<Category> = emptyList()
    private var channels: List<StreamItem> = emptyList()
    /**
     * -1 until a category is picked.
     */
    private var currentCategory = -1
    private var favIds: Set<String> = emptySet()

    /** True while the categories panel is hidden; it comes back when you
     *  move left or open the tab. */
    private var collapsed = false

    /** Channels in preview order and the one currently being previewed. */
    private var previewList: List<StreamItem> = emptyList()
    /**
     * -1 when nothing is previewed.
     */
    private var previewIndex = -1

    /** EPG request for the channel currently being previewed (cancelled when
     *  you move to another channel, so a stale answer can't overwrite the new
     *  one). */
    private var epgJob: Job? = null

    /** When true, only sports-ish categories are shown (the Sports shortcut). */
    private var sports = false

    /** Category and panel state restored after a rotation (see [LiveSession]). */
    private var restoreCategoryId: String? = null
    private var restoreCollapsed = false
    private var loadJob: Job? = null

    /** The preview player; also kept in [LiveSession] so it survives a rotation. */
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without API settings the screen closes before any view is set up.
        api = Prefs.api(this) ?: run { finish(); return }
        sports = intent.getBooleanExtra(EXTRA_SPORTS, false)
        setContentView(R.layout.activity_live)

        findViewById<TextView>(R.id.section_title)
            .setText(if (sports) R.string.sports else R.string.live_tv)
        progress = findViewById(R.id.progress)
        empty = findViewById(R.id.empty)
        playerView = findViewById(R.id.preview)
        previewHint = findViewById(R.id.preview_hint)
        nowTitle = findViewById(R.id.now_title)
        epgNow = findViewById(R.id.epg_now)
        epgNext = findViewById(R.id.epg_next)
        hintFull = findViewById(R.id.hint_full)

        categoryAdapter = TextListAdapter(
            if (isPortrait(this)) R.layout.item_chip else R.layout.item_text
        ) {
            onCategory(it)
            setCategoriesVisible(false)  // the list auto-collapses when you pick one
        }

        // Portrait shows categories as horizontal chips on top of the list.
        // TV (and landscape) keep the vertical panel with a collapsible tab.
        val portrait = isPortrait(this)
        categoryList = findViewById<RecyclerView>(R.id.categories).apply {
            layoutManager = LinearLayoutManager(
                this@LiveActivity, if (portrait) LinearLayoutManager.HORIZONTAL
                else LinearLayoutManager.VERTICAL, false
            )
            itemAnimator = null
            adapter = categoryAdapter
        }

        channelList = findViewById<RecyclerView>(R.id.channels).apply {
            layoutManager = LinearLayoutManager(this@LiveActivity)
            // No item animations; keep more rows cached for fast scrolling.
            itemAnimator = null
            setHasFixedSize(true)
            setItemViewCacheSize(30)
            adapter = channelAdapter
        }

        setupCategoryTab()
        findViewById<View>(R.id.preview_frame).setOnClickListener {
            if (previewIndex >= 0) openFullscreen()
        }

        favIds = Profiles.favorites(this, ContentType.LIVE).map { it.id }.toSet()

        // Restore after a rotation and keep the preview playing so it doesn't
        // stop and rebuffer. Only when the mode (live / sports) matches.
        val restored = savedInstanceState != null && LiveSession.sports == sports
        // A saved state alone is not enough. Live and Sports share one session, so state saved in
        // the other mode must not be restored here.
        if (restored) {
            previewList = LiveSession.previewList
            previewIndex = LiveSession.previewIndex
            restoreCategoryId = LiveSession.categoryId
            restoreCollapsed = LiveSession.collapsed
            LiveSession.player?.let {
                player = it
                attachPlayer(it)
            }
            // Also restarts the EPG request, which is not carried over in the session.
            previewList.getOrNull(previewIndex)?.let(::showPreviewInfo)
        } else {
            // Fresh start: drop any player left in the session.
            LiveSession.releasePlayer()
        }
        // Record the mode only after the check above, so the next restore
        // compares against it.
        LiveSession.sports = sports

        loadCategories()
    }

    /**
     * D-pad ergonomics by direction (not in portrait):
     * - LEFT from a channel opens the categories panel.
     * - RIGHT from a category collapses it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // In portrait the default D-pad handling is kept.
        if (!isPortrait(this) && event.action == KeyEvent.ACTION_DOWN) {
            val focused = currentFocus
            when (event.keyCode) {
                // Only when focus is inside a channel row; LEFT elsewhere moves normally.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (collapsed && focused != null &&
                    channelList.findContainingItemView(focused) != null
                ) {
                    setCategoriesVisible(true)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (!collapsed && focused != null &&
                    categoryList.findContainingItemView(focused) != null
                ) {
                    setCategoriesVisible(false)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Hand the preview over to the new Activity instance (rotation).
        LiveSession.categoryId = categories.getOrNull(currentCategory)?.id
        LiveSession.previewList = previewList
        LiveSession.previewIndex = previewIndex
        LiveSession.collapsed = collapsed
    }

    override fun onStart() {
        super.onStart()
        // Without a player (e.g. back from fullscreen or after a stop), restart
        // the preview of the selected channel. After a rotation the session
        // player is already attached and playing, so it is left alone.
        if (player == null &&
            previewIndex in previewList.indices
        ) startPreview(previewList[previewIndex])
    }

    override fun onStop() {
        super.onStop()
        // Detach the view first, both when handing the player to the next instance and when it is
        // about to be released.
        playerView.player = null
        if (isChangingConfigurations) {
            // Rotation: leave the live player in the session; the new
            // Activity instance picks it up in onCreate and it keeps playing.
            LiveSession.player = player
        } else {
            // Release the local player only when it is not the one the session holds; the shared
            // instance is left to the session's own release on the next line.
            if (LiveSession.player !== player) player?.release()
            LiveSession.releasePlayer()
            player = null
        }
    }

    override fun onDestroy() {
        // Finishing for good (BACK out of Live TV) releases the player.
        if (!isChangingConfigurations && isFinishing) LiveSession.releasePlayer()
        super.onDestroy()
    }

    /** Returns the live preview player, creating it on first use. */
    private fun ensurePlayer(): ExoPlayer {
        // Reuse the existing player, so switching channels only swaps the media item.
        player?.let { return it }
        val p = PlayerFactory.create(this)
        attachPlayer(p)
        player = p
        LiveSession.player = p
        return p
    }

    /** Binds the view and the UI-updating listener to a preview player, new
     *  or recovered from the session. The previous listener is removed first
     *  so listeners don't stack on the session player. */
    private fun attachPlayer(p: ExoPlayer) {
        // The listener captures views of the instance that added it. Removing it stops an old
        // Activity's views from being updated after a rotation.
        LiveSession.listener?.let { p.removeListener(it) }
        val l = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) previewHint.visibility = View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                previewHint.setText(R.string.playback_error)
                previewHint.visibility = View.VISIBLE
            }
        }
        p.addListener(l)
        LiveSession.listener = l
        playerView.player = p
    }

    private fun loadCategories() = lifecycleScope.launch {
        progress.visibility = View.VISIBLE
        try {
            val cats = api.categories(ContentType.LIVE).let { all ->
                if (!sports) all else {
                    // Normalized comparison of the category name against the
                    // sport words.
                    all.filter { cat ->
                        val n = normalize(cat.name)
                        // Match by substring of the normalized name.
                        SPORT_WORDS.any { n.contains(it) }
                    }
                }
            }
            // No Recents in the Sports view.
            val specials = buildList {
                add(Category(FAV_ID, getString(R.string.favorites)))
                if (!sports) add(Category(RECENT_ID, getString(R.string.recents)))
            }
            categories = specials + cats
            categoryAdapter.items = categories.map { it.name }

            // Favorites is still shown when no category matches.
            if (sports && cats.isEmpty()) toast(this@LiveActivity, getString(R.string.no_sports))
            // An id no longer present gives -1, which becomes null, so the default choice below
            // applies.
            val restoreIndex = restoreCategoryId
                ?.let { id -> categories.indexOfFirst { it.id == id } }
                ?.takeIf { it >= 0 }
            // The restored id is used once; later reloads start from the default.
            restoreCategoryId = null
            // Without favorites, start on the first provider category;
            // otherwise on Favorites.
            val first = restoreIndex
                ?: if (favIds.isEmpty() && cats.isNotEmpty()) specials.size else 0
            // In Live TV the specials are Favorites and Recents, so with no favorites the first
            // provider category is index 2. In Sports there is no Recents, so it is index 1.
            onCategory(first)

            categoryList.scrollToPosition(first)
            if (restoreCollapsed) {
                // After a rotation with the panel collapsed: keep it collapsed.
                restoreCollapsed = false
                setCategoriesVisible(false)
            } else {
                // Wait for the category list's layout before grabbing focus,
                // otherwise the item can still be missing.
                categoryList.post {
                    // If the selected row is not laid out yet, fall back to the first visible row
                    // so focus still lands in the list.
                    val view = categoryList.findViewHolderForAdapterPosition(first)?.itemView
                        ?: categoryList.getChildAt(0)
                    view?.requestFocus()
                }
            }
        } catch (e: CancellationException) {
            throw e // the screen is closing: don't show an error
        } catch (e: Exception) {
            toast(this@LiveActivity, friendly(e))
        } finally {
            // If a category load is running it owns the spinner: don't turn
            // it off here.
            if (loadJob == null) progress.visibility = View.GONE
        }
    }

    private fun onCategory(index: Int) {
        // Categories always start with Favorites, so index 0 is valid once loaded. Out-of-range
        // indices are ignored.
        if (index !in categories.indices) return
        currentCategory = index
        categoryAdapter.select(index)
        updateCategoryTab()

        // Cancel the previous category load: with fast double clicks two
        // responses arrive out of order and the list is left on the older
        // category.
        loadJob?.cancel()
        loadJob = null

        val category = categories[index]
        if (category.id == FAV_ID) {
            show(Profiles.favorites(this, ContentType.LIVE), R.string.no_favorites)
            progress.visibility = View.GONE
            return
        }
        if (category.id == RECENT_ID) {
            show(Library.recents(this, ContentType.LIVE), R.string.no_recents)
            progress.visibility = View.GONE
            return
        }
        // Clear the previous category's channels right away. The empty text is hidden so it
        // doesn't flash while the request is running.
        show(emptyList(), R.string.empty)
        empty.visibility = View.GONE
        loadJob = lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                // A cancelled job never reaches this show(), so a slower earlier response can't
                // replace the list.
                show(api.items(ContentType.LIVE, category.id), R.string.empty)
            } catch (e: CancellationException) {
                throw e // rapid click on another category: ignore
            } catch (e: Exception) {
                toast(this@LiveActivity, friendly(e))
            } finally {
                // Guard: with fast double clicks an older load can finish after
                // the new one and turn off the spinner in use. Only touch the
                // UI if the coroutine is still alive (not cancelled).
                if (isActive) progress.visibility = View.GONE
            }
        }
    }

    private fun show(list: List<StreamItem>, emptyRes: Int) {
        channels = list
        channelAdapter.items = list
        // The previewed channel may come from another category. In that case no row is highlighted
        // and keep is -1.
        val activeId = previewList.getOrNull(previewIndex)?.id
        channelAdapter.activeId = activeId
        empty.setText(emptyRes)
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE

        // Keep the current preview channel visible, a third of the way down
        // the list, and put D-Pad focus on it.
        val keep = list.indexOfFirst { it.id == activeId }
        when {
            keep >= 0 -> {
                (channelList.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(keep, channelList.height / 3)
                // Posted so the row has been laid out after the scroll before focus is requested.
                channelList.post {
                    channelList.findViewHolderForAdapterPosition(keep)?.itemView?.requestFocus()
                }
            }
            // Previewed channel not in this list: with the panel collapsed,
            // focus the first channel.
            collapsed && list.isNotEmpty() -> channelList.post {
                channelList.getChildAt(0)?.requestFocus()
            }
        }
    }

    /** Shows or hides the categories panel. Showing it moves focus to the
     *  current category; hiding it moves focus to the channel list. */
    private fun setCategoriesVisible(visible: Boolean) {
        // Portrait uses chips and never collapses, so collapsed stays false there.
        if (isPortrait(this)) {
            categoryTab.visibility = View.GONE
            return
        }
        collapsed = !visible
        categoryPanel.visibility = if (visible) View.VISIBLE else View.GONE
        categoryTab.visibility = if (visible) View.GONE else View.VISIBLE
        updateCategoryTab()
        if (visible) {
            categoryList.post {
                val view = categoryList
                    .findViewHolderForAdapterPosition(currentCategory)?.itemView
                    ?: categoryList.getChildAt(0)
                view?.requestFocus()
            }
        } else {
            // With the panel hidden, focus moves to the first visible channel.
            channelList.post { channelList.getChildAt(0)?.requestFocus() }
        }
    }

    private fun updateCategoryTab() {
        val name = categories.getOrNull(currentCategory)?.name.orEmpty()
        categoryTab.text = getString(R.string.categories_tab, name)
    }

    /** Sets up the tab that reopens the collapsed panel, and BACK, which
     *  first reopens a collapsed panel before leaving the screen. */
    private fun setupCategoryTab() {
        categoryPanel = findViewById(R.id.category_panel)
        categoryTab = findViewById(R.id.category_tab)
        zoomOnFocus(categoryTab, 1.04f)
        categoryTab.setOnClickListener { setCategoriesVisible(true) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (collapsed && !isPortrait(this@LiveActivity)) setCategoriesVisible(true) else {
                    // No local handling left: let the system handle it (it
                    // exits the activity).
                    isEnabled = false
                    // The callback is disabled first; otherwise this call would dispatch back into
                    // it instead of reaching the system.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    /**
     * Channel click — starts / switches the preview. Clicking the channel
     * already being previewed opens it fullscreen.
     */
    private fun onChannel(index: Int) {
        val channel = channels.getOrNull(index) ?: return
        val current = previewList.getOrNull(previewIndex)

        if (current?.id == channel.id) {
            openFullscreen()          // already playing → full screen
        } else {
            // Snapshot of the list at click time. Later category changes don't alter preview order
            // or what fullscreen plays.
            previewList = channels
            previewIndex = index
            channelAdapter.activeId = channel.id
            Library.addRecent(this, ContentType.LIVE, channel)   // preview = recents
            startPreview(channel)
        }
    }

    private fun startPreview(channel: StreamItem) {
        val p = ensurePlayer()
        p.setMediaItem(MediaItem.fromUri(api.liveUrl(channel.id)))
        p.prepare()
        p.playWhenReady = true
        showPreviewInfo(channel)
    }

    /** Updates the title, the full-screen hint and the now/next guide — used
     *  both when starting a new preview and when restoring one. */
    private fun showPreviewInfo(channel: StreamItem) {
        previewHint.visibility = View.GONE
        // previewIndex is zero-based, so the first channel shows as 1.
        nowTitle.text = getString(R.string.channel_title, previewIndex + 1, channel.name)
        hintFull.visibility = View.VISIBLE
        loadEpg(channel)
    }

    /** Loads what is on now and what comes next from the provider's short
     *  EPG. Failures only show "no EPG": without a guide the channel still
     *  plays. */
    private fun loadEpg(channel: StreamItem) {
        epgJob?.cancel()
        epgNow.setText(R.string.loading_epg)
        epgNext.text = ""
        epgJob = lifecycleScope.launch {
            try {
                val list = api.shortEpg(channel.id)
                // Seconds since the epoch, the unit the EPG start and end are compared in.
                val now = System.currentTimeMillis() / 1000
                // If no entry covers now, the first entry is shown. With 10:00–11:00 and
                // 11:00–12:00 at 10:30, the first is "now" and the 11:00 one is "next".
                val on = list.firstOrNull { it.start <= now && now < it.end } ?: list.firstOrNull()
                // Next is the first entry starting at or after the current one ends.
                val next = on?.let { cur -> list.firstOrNull { it.start >= cur.end } }
                epgNow.text = on?.let {
                    getString(
                        R.string.epg_now, hourMinute(it.start), hourMinute(it.end), it.title
                    )
                } ?: getString(R.string.no_epg)
                epgNext.text = next?.let {
                    getString(R.string.epg_next, hourMinute(it.start), it.title)
                } ?: ""
            } catch (e: CancellationException) {
                throw e // zapped to another channel
            } catch (e: Exception) {
                epgNow.setText(R.string.no_epg)
            }
        }
    }

    /** Opens the preview list fullscreen at the previewed channel. */
    private fun openFullscreen() {
        // Nothing is being previewed, so there is no queue position to open.
        if (previewIndex !in previewList.indices) return
        val queue = previewList.map {
            QueueItem(it.name, api.liveUrl(it.id), null, it)
        }
        // The preview player is released; onStart restarts the preview when
        // the screen comes back.
        LiveSession.releasePlayer()
        player = null
        playerView.player = null
        PlayerActivity.start(this, queue, previewIndex, true)
    }

    private fun toggleFavorite(index: Int) {
        val item = channels.getOrNull(index) ?: return
        val added = Profiles.toggleFavorite(this, ContentType.LIVE, item)
        // Re-read from storage rather than patching the set, so favIds always matches the stored
        // favorites.
        favIds = Profiles.favorites(this, ContentType.LIVE).map { it.id }.toSet()
        toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
        if (categories.getOrNull(currentCategory)?.id == FAV_ID) {
            // Reloads the favorites list so a removed channel disappears.
            onCategory(currentCategory)   // refresh the favorites list
        } else {
            // Rebinds the one row so its favorite mark reflects the new favIds.
            channelAdapter.notifyItemChanged(index)
        }
    }

    companion object {
        const val EXTRA_SPORTS = "sports"

        private const val FAV_ID = "__fav"
        private const val RECENT_ID = "__recent"

        /** Category name fragments that mark a sports category. */
        private val SPORT_WORDS = listOf(
            "deport", "sport", "futbol", "soccer", "liga", "espn", "tudn",
            "nfl", "nba", "mlb", "nhl", "ufc", "box", "f1", "formula",
            "ppv", "evento", "dazn", "golf", "tenis", "tennis",
            "beisbol", "baseball", "wwe", "lucha", "copa", "champions",
            "motor", "racing",
        )
    }
}
