package com.eldario.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resuelve el tráiler de YouTube de un título.
 * Sin clave TMDB NO hay error: devuelve el tráiler del panel (o null si no hay).
 */
object Trailers {

    enum class Lang { LATINO, SUB }
    private data class Video(
        val key: String,                       // código de YouTube
        val name: String,
        val type: String,                      // "Trailer" | "Teaser"
        val lang: String, val country: String, val official: Boolean
    )

    private val SUB_RE = Regex("\\b(sub|subs|subtitulad[ao]s?|vose|vos)\\b")
    private val LAT_RE = Regex("\\b(lat|latino|dual|esp|espanol|castellano|doblad[ao])\\b")

    fun detect(name: String): Lang {
        val n = normalize(name)
        return when {
            // SUB is checked before LAT, so a name with both markers, e.g. "dual sub", resolves to
            // SUB.
            SUB_RE.containsMatchIn(n) -> Lang.SUB
            LAT_RE.containsMatchIn(n) -> Lang.LATINO
            else -> Lang.LATINO          // por defecto: Latino
        }
    }

    /** Extrae el código de un enlace/código de YouTube, o null si no hay. */
    fun youtubeId(s: String?): String? {
        val t = s?.trim() ?: return null
        if (t.isEmpty()) return null
        // Link forms are tried before a bare 11-character code.
        val m = Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{11})").find(t)
        if (m != null) return m.groupValues[1]
        return if (Regex("^[A-Za-z0-9_-]{11}$").matches(t)) t else null
    }

    private fun fetch(url: String): List<Video> {
        val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        try {
            // Non-2xx responses, bad JSON and exceptions all yield an empty list, so a failed
            // request looks like "no videos".
            if (conn.responseCode !in 200..299) return emptyList()
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = org.json.JSONObject(txt).optJSONArray("results") ?: return emptyList()
            val out = mutableListOf<Video>()
            for (i in 0 until arr.length()) {
                val v = arr.optJSONObject(i) ?: continue
                if (v.optString("site") != "YouTube") continue
                if (v.optString("type") !in setOf("Trailer", "Teaser")) continue
                out.add(Video(
                    v.optString("key"),
                    normalize(v.optString("name")),
                    v.optString("type"),
                    v.optString("iso_639_1"),
                    v.optString("iso_3166_1"),
                    v.optBoolean("official")
                ))
            }
            return out
        } catch (e: Exception) { return emptyList() }
        finally { conn.disconnect() }
    }

    private fun score(v: Video, lang: Lang): Int {
        var s = 0
        val dub = v.name.contains("doblad") || v.name.contains("latino") || v.name.contains("espanol")
        val sub = v.name.contains("subtitulad") || Regex("\\bsub\\b").containsMatchIn(v.name)
        // Worked example for LATINO with a dubbed, MX, "es", official Trailer: 4 + 2 + 1 + 1 + 1 =
        // 9.
        if (lang == Lang.LATINO) { if (dub) s += 4; if (sub) s -= 6; if (v.country == "MX") s += 2 }
        else                     { if (sub) s += 6; if (dub) s -= 6 }
        if (v.lang == "es") s += 1
        if (v.type == "Trailer") s += 1
        if (v.official) s += 1
        return s
    }

    /**
     * Devuelve Pair(clave, subtitulado) o null.
     * Sin clave TMDB: cae al tráiler que dé el propio panel (clave, lang == SUB).
     */
    suspend fun find(tmdbId: String?, isSeries: Boolean, lang: Lang, panelTrailer: String?): Pair<String, Boolean>? =
        withContext(Dispatchers.IO) {
            val panel = youtubeId(panelTrailer)
            // The subtitled flag comes from the requested language, not from the video itself.
            var fromPanel: Pair<String, Boolean>? = if (panel != null) Pair(panel, lang == Lang.SUB) else null
            // Clave de la API de TMDB (vacía: no se consulta TMDB)
            val key = Config.TMDB_API_KEY
            // Sin clave o sin id → sin error, solo usamos el tráiler del panel
            if (key.isBlank() || tmdbId.isNullOrBlank()) return@withContext fromPanel

            val kind = if (isSeries) "tv" else "movie"
            val base = "https://api.themoviedb.org/3/$kind/$tmdbId/videos?api_key=$key&language="
            // es-MX is fetched first, so when both locales return the same key, distinctBy keeps
            // the es-MX entry. On equal scores maxByOrNull keeps the first, so es-MX also wins
            // ties.
            val list = (fetch(base + "es-MX") + fetch(base + "es-ES")).distinctBy { it.key }
            val esBest = list.maxByOrNull { score(it, lang) }

            // Latino acepta el mejor en español; Subtitulado solo si puntúa a favor.
            if (esBest != null && (lang == Lang.LATINO || score(esBest, lang) > 0)) {
                return@withContext Pair(esBest.key, false)
            }
            // Subtitulado sin español adecuado: usa el tráiler en inglés
            if (lang == Lang.SUB) {
                // A Trailer outweighs official status, so an unofficial Trailer (2) beats an
                // official Teaser (1).
                val en = fetch(base + "en-US")
                    .maxByOrNull { (if (it.type == "Trailer") 2 else 0) + (if (it.official) 1 else 0) }
                if (en != null) return@withContext Pair(en.key, true)
            }
            // For SUB with no English result, a non-positive Spanish pick is still preferred over
            // the panel trailer.
            esBest?.let { Pair(it.key, false) } ?: fromPanel
        }
}
