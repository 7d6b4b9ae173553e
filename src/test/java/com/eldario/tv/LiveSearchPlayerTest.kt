/*
 * Exercises live TV, search and the full-screen player against the panel, each test signed in
 * through TestPanel first. Live and player steps are chained: a click records the next intent, and
 * the test builds that intent into the following screen. The player test drives the lifecycle step
 * by step, so it can read the resume position before playback moves, and then pauses and stops to
 * check the saved progress. LIVE recents are checked after a preview and after a zap.
 */
package com.eldario.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.recyclerview.widget.RecyclerView
import com.eldario.tv.TestPanel.app
import com.eldario.tv.TestPanel.cell
import com.eldario.tv.TestPanel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 8-10: live TV with its guide and sports, search, and the full-screen player. */
@RunWith(RobolectricTestRunner::class)
class LiveSearchPlayerTest {

    /**
     * Opens LiveActivity on the full channel list, or on the sports view when sports is true.
     */
    private fun live(sports: Boolean) = Robolectric.buildActivity(LiveActivity::class.java,
        Intent(app, LiveActivity::class.java).putExtra(LiveActivity.EXTRA_SPORTS, sports)).setup().get()

    // A TV screen: the category panel opens beside the channel list, which keeps its rows.
    @Config(qualifiers = TestPanel.TV)
    @Test fun channelClickPreviewsWithNowAndNextAndSportsKeepsSportsCategories() {
        TestPanel.signedIn()
        val a = live(false)
        val channels = a.findViewById<RecyclerView>(R.id.channels)
        assertTrue(waitFor(20_000) { channels.adapter!!.itemCount == 3 }) // Deportes, the first panel category
        // Clicking a row beside the panel previews its channel, and now_title gets its number and
        // name.
        TestPanel.cellBesidePanel(a, channels, 0).performClick()
        assertEquals("1. Deportes 1 HD", a.findViewById<TextView>(R.id.now_title).text.toString())
        val now = a.findViewById<TextView>(R.id.epg_now)
        val next = a.findViewById<TextView>(R.id.epg_next)
        val titles = listOf("Fútbol: Liga local", "Resumen deportivo", "Tenis en directo", "Boxeo de medianoche")
        // Guide titles depend on the current time slot, so any of the four is accepted.
        assertTrue(waitFor { titles.any { now.text.endsWith(it) } })
        assertTrue(next.text.startsWith("Después") && titles.any { next.text.endsWith(it) })
        // Previewing records the channel as the only live recent.
        assertEquals("101", Library.recents(app, ContentType.LIVE).single().id)

        val sports = live(true)
        val categories = sports.findViewById<RecyclerView>(R.id.categories).adapter as TextListAdapter
        assertTrue(waitFor { categories.items.isNotEmpty() })
        // The sports view keeps only the favourites entry and the Deportes category.
        assertEquals(listOf(a.getString(R.string.favorites), "Deportes"), categories.items)
    }

    @Test fun searchFindsWithoutAccentsAndTheLiveChipRestricts() {
        TestPanel.signedIn()
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val query = a.findViewById<EditText>(R.id.query)
        val results = a.findViewById<RecyclerView>(R.id.results).adapter as PosterAdapter
        // The query has no accent, yet it must match Canción del río, with a status of results_n
        // for 1.
        query.setText("cancion")
        val status = a.findViewById<TextView>(R.id.status)
        assertTrue(waitFor(20_000) {
            results.items.map { it.name } == listOf("Canción del río") && status.text == a.getString(R.string.results_n, 1)
        })

        query.setText("de")
        assertTrue(waitFor { results.items.any { it.name == "Cielo de papel" } })
        // The fourth type chip restricts the results to live channels, leaving the two Deportes
        // channels in this order.
        a.findViewById<LinearLayout>(R.id.type_row).getChildAt(3).performClick() // TV en vivo
        assertTrue(waitFor { results.items.map { it.name } == listOf("Deportes 2", "Deportes 1 HD") })
    }

    @Test fun playerResumesSavesOnLeavingReportsErrorsAndZapsLive() {
        TestPanel.signedIn()
        // 60000 ms into a 6120000 ms movie, above the 30000 cut-off, so the player should start
        // there.
        Library.saveProgress(app, "m_1001", 60_000, 6_120_000)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, TestPanel.launched {
            DetailActivity.start(it, ContentType.MOVIES, StreamItem("1001", "Canción del río", null, "mp4", 8.4, 0))
        }).setup().get()
        assertTrue(waitFor { detail.findViewById<View>(R.id.progress).visibility == View.GONE })
        detail.findViewById<View>(R.id.btn_play).performClick()
        // Read before the looper runs: the one-second sample would soon clamp the position.
        val vod = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(detail).nextStartedActivity).create().start()
        // Only create and start have run, so the position is still the saved resume point.
        val p = vod.get()
        val player = p.player!!
        assertEquals(0, p.index)
        // The VOD address is the server, movie, user, password and id with the item's mp4
        // extension.
        assertEquals("${TestPanel.panel.url}/movie/demo/demo1234/1001.mp4",
            player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(60_000L, player.currentPosition)
        vod.resume().visible()
        // Duration is only known once the media is prepared, after resume and visible.
        assertTrue(waitFor { player.duration > 0 })
        // The error listener is called directly with an IO code; the app must answer with the
        // playback_error toast.
        p.listener.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        assertEquals(p.getString(R.string.playback_error), ShadowToast.getTextOfLatestToast())
        val duration = player.duration
        vod.pause().stop()
        // Pausing and stopping saves progress whose second value is the player's duration.
        assertEquals(duration, Library.progress(app, "m_1001")!!.second)

        // Live: the preview frame opens the channel full screen, D-pad down zaps to the next one.
        val live = live(false)
        val channels = live.findViewById<RecyclerView>(R.id.channels)
        assertTrue(waitFor { channels.adapter!!.itemCount == 3 })
        cell(channels, 0).performClick()
        // Clicking the preview frame starts the player for the channel just previewed.
        live.findViewById<View>(R.id.preview_frame).performClick()
        val tv = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(live).nextStartedActivity).setup().get()
        tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // D-pad down moves from channel 101 at index 0 to 102 at index 1.
        assertEquals(1, tv.index)
        assertEquals("${TestPanel.panel.url}/live/demo/demo1234/102.ts",
            tv.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The live address uses the ts extension, and zapping puts 102 ahead of 101 in recents.
        assertEquals(listOf("102", "101"), Library.recents(app, ContentType.LIVE).map { it.id })
    }
}
