/*
 * Drives the home, browse and detail screens against the panel that TestPanel serves, and checks
 * what each screen shows once its background loads finish. Each test first calls
 * TestPanel.signedIn so that a stored account and a current profile exist. It then builds an
 * activity and polls with waitFor, because results only land after the main looper is advanced.
 * Progress and last-episode state are written to Library before a detail screen is built, so the
 * screen finds them when it loads.
 */
package com.eldario.tv

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eldario.tv.TestPanel.app
import com.eldario.tv.TestPanel.cell
import com.eldario.tv.TestPanel.texts
import com.eldario.tv.TestPanel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4-7: home rows, browsing movies, details with resume / next episode, and the trailer. */
@RunWith(RobolectricTestRunner::class)
class HomeBrowseDetailTest {

    /**
     * A movie with id 1001, reused by the detail and trailer tests. The browse test expects it
     * first in A-Z order and as the favourite its long press adds.
     */
    private val song = StreamItem("1001", "Canción del río", null, "mp4", 8.4, 0)

    /**
     * Gets the intent from DetailActivity.start through TestPanel.launched, so the extras are
     * exactly what the app sends, then runs setup to create, start and resume the screen.
     */
    private fun detail(type: ContentType, item: StreamItem) = Robolectric.buildActivity(
        DetailActivity::class.java, TestPanel.launched { DetailActivity.start(it, type, item) }).setup().get()

    @Test fun homeShowsThePanelRowsBestRatedAndTheExpiryWarning() {
        TestPanel.signedIn()
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits up to 20 seconds because the rows come from the panel. The first two names are
        // panel categories and the third is the app's own best-rated row.
        assertTrue(waitFor(20_000) { texts(a).containsAll(listOf("Estrenos", "Populares", a.getString(R.string.row_best))) })
        // The panel says the demo account ends in two days.
        val warning = a.findViewById<TextView>(R.id.account)
        // The warning is awaited until shown, since it only appears after the account data is
        // read.
        assertTrue(waitFor { warning.isShown })
        assertEquals(Prefs.expiryWarning(app), warning.text.toString())
        // The prefix is expires_soon formatted with an empty argument, so the check holds whatever
        // count or date follows it.
        assertTrue(warning.text.startsWith(a.getString(R.string.expires_soon, "")))
    }

    /**
     * Runs with the land resource qualifier, so landscape resources and layouts are chosen.
     */
    @Config(qualifiers = "land")
    @Test fun heroPlaysTheTrailerPageOfTheFeaturedMovieWithTheChosenSound() {
        TestPanel.signedIn()
        // Stored before the activity is built so the first hero load reads it; the page must then
        // carry mute: 0.
        Prefs.setHeroTrailerMode(app, "sound")
        val video = Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<FrameLayout>(R.id.hero_video)
        // The frame only gains a child once the hero has its trailer, so a child count above 0
        // marks readiness.
        assertTrue(waitFor(20_000) { video.childCount > 0 })
        // The WebView shadow records the last loadDataWithBaseURL call, which lets the test read
        // the generated page without rendering it.
        val page = shadowOf(video.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("\"Xk3pQ9aZr1M\"") && page.contains("mute: 0"))
    }

    // A TV screen: the tab opens the category panel beside the grid, which keeps its posters.
    @Config(qualifiers = TestPanel.TV)
    @Test fun browseMoviesSortsAToZAndLongPressTogglesAFavourite() {
        TestPanel.signedIn()
        val a = Robolectric.buildActivity(BrowseActivity::class.java,
            Intent(app, BrowseActivity::class.java).putExtra(BrowseActivity.EXTRA_TYPE, "MOVIES")).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.items)
        // Cast to PosterAdapter so the test can read its items list directly instead of scanning
        // views.
        val posters = grid.adapter as PosterAdapter
        assertTrue(waitFor(20_000) { posters.itemCount == 6 }) // Estrenos, the first panel category
        // The tab must reveal the category panel before any grid row is checked against it.
        a.findViewById<View>(R.id.category_tab).performClick()
        assertTrue(waitFor { a.findViewById<View>(R.id.category_panel).isShown })
        // cellBesidePanel also asserts that the row lies beside the open panel, so the click lands
        // on a visible poster.
        TestPanel.cellBesidePanel(a, grid, 0).performClick()
        // Robolectric records the intent a click starts instead of launching it; a poster click
        // must start DetailActivity.
        assertEquals(DetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<LinearLayout>(R.id.sort_row).getChildAt(2).performClick() // A-Z
        val az = listOf("Canción del río", "Cielo de papel", "El jardín secreto de Abril", "Horizonte rojo",
            "La última estación", "Sombras en la ciudad")
        // Polled because the re-sorted items may reach the adapter on a later looper pass.
        assertTrue(waitFor { posters.items.map { it.name } == az })

        // The first long press adds 1001 to the favourites, shows fav_added and puts a star before
        // the title. The second press removes it again.
        cell(grid, 0).performLongClick()
        assertEquals(listOf("1001"), Profiles.favorites(app, ContentType.MOVIES).map { it.id })
        assertEquals(a.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        assertTrue(waitFor { cell(grid, 0).findViewById<TextView>(R.id.title).text.startsWith("⭐") })
        cell(grid, 0).performLongClick()
        assertTrue(Profiles.favorites(app, ContentType.MOVIES).isEmpty())
    }

    @Test fun detailsOfferToContinueAMovieAndTheNextEpisodeOfASeries() {
        TestPanel.signedIn()
        // 754000 ms is 12 min 34 s, shown as 12:34. Against 6120000 ms it lies well inside the
        // resumable range.
        Library.saveProgress(app, "m_1001", 754_000, 6_120_000)
        val movie = detail(ContentType.MOVIES, song)
        val play = movie.findViewById<TextView>(R.id.btn_play)
        // The progress spinner going away marks the end of loading, after which the button text is
        // final.
        assertTrue(waitFor { movie.findViewById<View>(R.id.progress).visibility == View.GONE })
        assertEquals(movie.getString(R.string.continue_at, "12:34"), play.text.toString())

        // The last episode of season 1 is finished: the next is the first of season 2.
        Library.setLastEpisode(app, "5001", "50013")
        // Position equal to duration means episode 50013 is finished, so the button offers the
        // next episode instead of resuming.
        Library.saveProgress(app, "e_50013", 1_440_000, 1_440_000)
        val show = detail(ContentType.SERIES, StreamItem("5001", "Los vecinos del quinto", null, null, 8.1, 0))
        // play_episode takes the season as a string and the episode as an int: here season 2,
        // episode 1.
        val next = show.getString(R.string.play_episode, "2", 1)
        assertTrue(waitFor { show.findViewById<TextView>(R.id.btn_play).text.toString() == next })
        // containsAll is used because the screen shows other texts besides the episode titles.
        assertTrue(waitFor { texts(show).containsAll(listOf("1. Obras", "2. La fiesta")) })
    }

    @Test fun trailerButtonOpensTheDialogPlayingThePanelTrailer() {
        TestPanel.signedIn()
        val a = detail(ContentType.MOVIES, song)
        val button = a.findViewById<View>(R.id.btn_trailer)
        // The button is awaited until shown, since it appears only after the movie's data loads.
        assertTrue(waitFor { button.isShown })
        button.performClick()
        // The dialog may be created on a later looper pass, so the latest dialog is polled by its
        // type.
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is TrailerDialog })
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // tree flattens the dialog's views; single() also asserts that there is exactly one
        // WebView.
        val web = TestPanel.tree(dialog.window!!.decorView).filterIsInstance<WebView>().single()
        // The trailer page must carry the same quoted id as the hero page.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("\"Xk3pQ9aZr1M\""))
    }
}
