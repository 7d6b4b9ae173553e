/*
 * Checks how the series play button label follows the last watched episode and its progress,
 * reusing one DetailActivity controller for every step.
 */
package com.eldario.tv

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NextEpisodeTest {
    /** Episodes of the panel's series 5001: season 1 is 50011-50013, season 2 is 50021-50022. */
    @Test fun playButtonFollowsTheLastEpisodeAndWhetherItWasFinished() {
        val c = TestPanel.signedIn()
        val item = StreamItem("5001", "Los vecinos del quinto", null, null, 0.0, 0)
        val ctl = Robolectric.buildActivity(DetailActivity::class.java,
            TestPanel.launched { DetailActivity.start(it, ContentType.SERIES, item) }).setup()
        val play = ctl.get().findViewById<TextView>(R.id.btn_play)
        // Stores the episode as last watched and its position out of 1000000 ms, then pauses and
        // resumes so the label is read after onResume.
        fun after(episode: String, pos: Long): String {
            Library.setLastEpisode(c, "5001", episode)
            Library.saveProgress(c, "e_$episode", pos, 1_000_000)
            ctl.pause().resume()
            return play.text.toString()
        }
        val playEp = { s: Int, e: Int -> c.getString(R.string.play_episode, "$s", e) }
        // With no history the button offers season 1, episode 1.
        assertTrue(TestPanel.waitFor { play.text.toString() == playEp(1, 1) })
        // 60000 of 1000000 is resumable, so the label offers to continue 50012.
        assertEquals(c.getString(R.string.continue_episode, "1", 2), after("50012", 60_000))
        // 990000 is past 95%, so 50012 counts as finished and 50013 is offered.
        assertEquals(playEp(1, 3), after("50012", 990_000))
        // 50022 is the last episode, so even when finished the button stays on it.
        assertEquals("the last one stays", playEp(2, 2), after("50022", 999_000))
    }
}
