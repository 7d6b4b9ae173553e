package com.eldario.tv

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Config remota para cambiar servidores sin tocar la app.
 *
 * Si REMOTE_CONFIG_URL quedara vacío, la app funciona igual usando SERVER_URLS de Config.kt.
 * Formato del JSON:
 *   { "servers": ["http://dominio1.example", "http://dominio2.example"] }
 */
object RemoteConfig {

    private const val REMOTE_CONFIG_URL = "https://config.example/app/config.json"

    private fun sp(c: Context) = c.getSharedPreferences("remote", Context.MODE_PRIVATE)

    /**
     * An unreadable stored copy counts as no config, so servers() falls back to Config.SERVER_URLS
     * alone.
     */
    private fun json(c: Context): JSONObject? =
        sp(c).getString("json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Servidores: los del panel (config.json) tienen prioridad; los de Config.kt son respaldo. Solo se usan los activos. */
    fun servers(c: Context): List<String> {
        val fromPanel = mutableListOf<String>()
        json(c)?.optJSONArray("servers")?.let { a ->
            for (i in 0 until a.length()) {
                // Entries may be plain URL strings or objects; an object without "enabled" counts
                // as enabled, and one without "url" becomes "" and is dropped by the http filter
                // below.
                val v = a.opt(i)
                when (v) {
                    is String -> fromPanel.add(v)
                    is JSONObject -> if (v.optBoolean("enabled", true)) fromPanel.add(v.optString("url"))
                }
            }
        }
        // activos primero, luego respaldo; sin repetidos, con http/https válido
        return (fromPanel + Config.SERVER_URLS)
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
            .distinct()
    }

    /** Texto de soporte del panel. Null si no hay. */
    fun support(c: Context): String? = json(c)?.optString("support")?.takeIf { it.isNotBlank() }

    /** Mensaje global del panel. Null si no hay. */
    fun message(c: Context): String? = json(c)?.optString("message")?.takeIf { it.isNotBlank() }

    /** Descarga la config remota y la guarda. Devuelve true si pudo actualizar. */
    suspend fun refresh(c: Context): Boolean = withContext(Dispatchers.IO) {
        refreshBlocking(c.applicationContext)
    }

    /** Arranca una actualización silenciosa sin que la UI pueda cancelarla. */
    fun refreshInBackground(c: Context) {
        // Only the application context goes to the thread, so no Activity is held while it runs.
        val app = c.applicationContext
        Thread { refreshBlocking(app) }.start()
    }

    fun refreshBlocking(c: Context): Boolean {
        if (REMOTE_CONFIG_URL.isBlank()) return false
        return try {
            // The timestamp query together with useCaches=false keeps a cached response from being
            // returned.
            val conn = (URL("$REMOTE_CONFIG_URL?t=${System.currentTimeMillis()}")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000; useCaches = false
            }
            try {
                if (conn.responseCode in 200..299) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing before saving means an invalid body never replaces the last good
                    // copy.
                    JSONObject(text) // valida
                    sp(c).edit().putString("json", text).apply()
                    true
                } else false
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Any failure returns false and leaves the stored config as it was.
            false
        }
    }
}
