package com.eldario.tv

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog

/**
 * Tráiler de YouTube a pantalla completa: la página de [TrailerHtml] en un WebView, con el mismo
 * puente "Android" que la portada. Se cierra al terminar el video o con el botón; el WebView se
 * destruye al cerrarse.
 */
class TrailerDialog(
    context: Context,
    private val videoId: String,
    private val subtitled: Boolean,
) : AppCompatDialog(context, R.style.TrailerDialog) {

    private var web: WebView? = null
    private lateinit var holder: FrameLayout
    private lateinit var progress: View
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_trailer)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        holder = findViewById(R.id.web_holder)!!
        progress = findViewById(R.id.trailer_progress)!!
        message = findViewById(R.id.trailer_message)!!
        val close = findViewById<View>(R.id.trailer_close)!!
        close.setOnClickListener { dismiss() }
        close.requestFocus()

        // Sin WebView (no instalado o deshabilitado) no hay reproductor de YouTube.
        val w = try { WebView(context) } catch (e: Exception) { null }
        if (w == null) { showMessage(R.string.no_youtube); return }
        web = w
        TrailerHtml.setUp(w, Bridge())
        holder.addView(w, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        w.loadDataWithBaseURL("https://player.example/",
            TrailerHtml.build(videoId, fullscreen = true, mute = false, subtitled = subtitled), "text/html", "utf-8", null)
    }

    private fun showMessage(res: Int) {
        progress.visibility = View.GONE
        holder.visibility = View.INVISIBLE
        message.setText(res)
        message.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        web?.apply { loadUrl("about:blank"); holder.removeView(this); destroy() }
        web = null
    }

    /** Lo llama el JS fuera del hilo de la UI: todo se publica en él. */
    inner class Bridge {
        @JavascriptInterface fun playing(durationSecs: Double) { ui { progress.visibility = View.GONE } }
        @JavascriptInterface fun ended() { ui { dismiss() } }
        @JavascriptInterface fun error(code: Int) { ui { showMessage(R.string.trailer_unavailable) } }

        private fun ui(block: () -> Unit) { Handler(Looper.getMainLooper()).post { if (web != null) block() } }
    }
}
