package com.eldario.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.eldario.tv.stubs.PanelServer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stand-in panel for the tests (one per JVM), and the steps that the app's screens wait on. */
object TestPanel {
    val panel: PanelServer by lazy { PanelServer().start(0) }
    const val USER = "demo"
    const val PASS = "demo1234"

    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Points the app at the panel through its own remote config. */
    fun point(): Context = app.also {
        it.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
            .putString("json", JSONObject().put("servers", JSONArray().put(panel.url)).toString()).commit()
    }

    /** A stored account of the panel with its default profile entered, as after log-in and the picker. */
    fun signedIn(): Context = point().also {
        Prefs.addAccount(it, USER, PASS, panel.url)
        Profiles.ensureDefault(it)
        Profiles.setCurrent(it, Profiles.all(it).first().id)
    }

    /** Runs the main looper (and lets the IO threads answer) until [done] holds or time is up. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Texts of the shown TextViews of an activity. */
    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }

    /** Every view under [v], itself first, in layout order. */
    fun tree(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()

    /** The intent that an app starter (e.g. DetailActivity.start) opens from a plain activity. */
    fun launched(start: (Activity) -> Unit): Intent =
        Robolectric.buildActivity(Activity::class.java).setup().get().let { start(it); shadowOf(it).nextStartedActivity }

    /** The item view at [pos] of a list, once it is laid out. */
    fun cell(list: RecyclerView, pos: Int): View {
        waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** A TV-sized landscape screen. */
    const val TV = "w960dp-h540dp-land-television"

    /** The item view at [pos] of a list, laid out on screen beside (not under) the open category panel. */
    fun cellBesidePanel(a: Activity, list: RecyclerView, pos: Int): View = cell(list, pos).also {
        val row = Rect()
        val panel = Rect()
        val beside = { a.findViewById<View>(R.id.category_panel).getGlobalVisibleRect(panel) &&
            it.getGlobalVisibleRect(row) && row.top < panel.bottom }
        waitFor(2_000, beside)
        assertTrue("row $pos of a ${list.height}px list at $row, panel at $panel", beside())
    }

    /** The dialog shown last (AppCompat's AlertDialog). */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
}
