package com.eldario.tv

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Página que reproduce un video de YouTube con la IFrame Player API y avisa al puente "Android":
 * playing(duraciónSeg) al reproducir, ended() al terminar y error(código) si falla (-1 si la API
 * no carga).
 */
object TrailerHtml {

    /** Prepara [web] para esta página: fondo negro, JS, autoplay y [bridge] como "Android". */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun setUp(web: WebView, bridge: Any) {
        web.setBackgroundColor(Color.BLACK)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {}
        web.addJavascriptInterface(bridge, "Android")
    }

    /**
     * [fullscreen]: con los controles del reproductor (diálogo); sin ellos para la portada.
     * [mute]: arranca sin sonido. [subtitled]: subtítulos activados (en español).
     */
    fun build(videoId: String, fullscreen: Boolean, mute: Boolean, subtitled: Boolean = false): String {
        val id = JSONObject.quote(videoId)
        val controls = if (fullscreen) 1 else 0
        val muted = if (mute) 1 else 0
        val cc = if (subtitled) 1 else 0
        return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}
#player{position:absolute;top:0;left:0;width:100%;height:100%}</style>
</head><body><div id="player"></div>
<script>
function onYouTubeIframeAPIReady() {
  new YT.Player('player', {
    width: '100%', height: '100%', videoId: $id,
    playerVars: {autoplay: 1, mute: $muted, controls: $controls, disablekb: ${1 - controls}, fs: 0,
      playsinline: 1, rel: 0, iv_load_policy: 3, cc_load_policy: $cc, cc_lang_pref: 'es', hl: 'es'},
    events: {
      onReady: function (e) { if ($muted) e.target.mute(); e.target.playVideo(); },
      onStateChange: function (e) {
        if (e.data == YT.PlayerState.PLAYING) Android.playing(e.target.getDuration() || 0);
        else if (e.data == YT.PlayerState.ENDED) Android.ended();
      },
      onError: function (e) { Android.error(e.data); }
    }
  });
}
</script>
<script src="https://www.youtube.com/iframe_api" onerror="Android.error(-1)"></script>
</body></html>"""
    }
}
