// Stands in for the Android device's launcher: starts the stand-in panel (PanelServer), points the app at it through
// its own remote config ({"servers": [...]} in the "remote" preferences), opens the launcher activity that the
// manifest names under Robolectric and prints each screen that shows. No taps: it does the host's part only.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false   (optional -Dpanel.port=PORT)
package com.eldario.tv.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val panel = PanelServer().start(System.getProperty("panel.port")?.toIntOrNull() ?: 0)
        println("Panel: ${panel.url}")
        try {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
                .putString("json", JSONObject().put("servers", JSONArray().put(panel.url)).toString()).commit()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val launcher = app.packageManager.queryIntentActivities(main, 0).firstOrNull()?.activityInfo
                ?: error("The manifest names no launcher activity")
            var intent: Intent? = main.setClassName(launcher.packageName, launcher.name)
            var shown: ActivityController<out Activity>? = null
            while (intent != null) {
                shown?.pause()
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                val next = Robolectric.buildActivity(cls, intent).setup()
                shown?.stop()?.let { if (it.get().isFinishing) it.destroy() }
                shown = next
                val activity = next.get()
                // Lets the main looper run (and the panel answer) until the screen starts another one.
                for (i in 0 until 60) {
                    if (shadowOf(activity).peekNextStartedActivity() != null) break
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                    Thread.sleep(50)
                }
                println("== ${activity.javaClass.name}")
                texts(activity.window.decorView).forEach { println("   $it") }
                intent = shadowOf(activity).nextStartedActivity
            }
        } finally {
            panel.stop()
        }
    }

    /** Texts of the visible TextViews (an empty field shows its hint in brackets). */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.let { "[$it]" })
        else -> emptyList()
    }
}
