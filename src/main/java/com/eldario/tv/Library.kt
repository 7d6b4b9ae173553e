package com.eldario.tv

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Biblioteca del usuario, persistida en SharedPreferences por perfil:
 * - Recientes: los últimos títulos reproducidos.
 * - Progreso: posición/duración por contenido (detecta "terminado" y permite continuar).
 * - Último episodio visto por serie.
 */
object Library {

    private const val MAX_RECENTS = 40

    /**
     * One preferences file per profile. Without a current profile, data goes to "lib_none".
     */
    private fun sp(c: Context) =
        c.getSharedPreferences("lib_" + (Profiles.currentId(c) ?: "none"), Context.MODE_PRIVATE)

    /** Borra la biblioteca de un perfil concreto. */
    fun clear(c: Context, profileId: String) {
        c.getSharedPreferences("lib_$profileId", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Borra la biblioteca del perfil actual. */
    fun clearCurrent(c: Context) {
        sp(c).edit().clear().apply()
    }

    // ---- Recientes ----
    fun recents(c: Context, type: ContentType): List<StreamItem> = try {
        // Corrupt or unreadable JSON gives an empty list instead of an exception.
        itemsFromArray(JSONArray(sp(c).getString("recent_${type.name}", "[]") ?: "[]"))
    } catch (e: Exception) { emptyList() }

    fun addRecent(c: Context, type: ContentType, item: StreamItem) {
        // The existing copy is removed so a replayed title moves to the front rather than
        // appearing twice. Only the newest MAX_RECENTS are kept.
        val list = recents(c, type).filterNot { it.id == item.id }.toMutableList()
        list.add(0, item)
        sp(c).edit()
            .putString("recent_${type.name}", itemsToArray(list.take(MAX_RECENTS)).toString())
            .apply()
    }

    // ---- Progreso (guardado como "pos/dur" en ms) ----
    fun saveProgress(c: Context, key: String, posMs: Long, durMs: Long) {
        // A zero or negative duration is never stored. progress() also rejects one when reading it
        // back.
        if (durMs <= 0) return
        sp(c).edit().putString("p_$key", "$posMs/$durMs").apply()
    }

    fun progress(c: Context, key: String): Pair<Long, Long>? {
        val raw = sp(c).getString("p_$key", null) ?: return null
        val parts = raw.split("/")
        val pos = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val dur = parts.getOrNull(1)?.toLongOrNull() ?: return null
        // Malformed entries or a non-positive duration count as no progress.
        return if (dur > 0) pos to dur else null
    }

    /** Posición para reanudar: > 30 s y < 95 % de duración. */
    fun resumePosition(c: Context, key: String): Long {
        val (pos, dur) = progress(c, key) ?: return 0L
        // E.g. dur 3 600 000 ms resumes only for pos 30 001 to 3 419 999. Anything else starts
        // from 0.
        return if (pos > 30_000 && pos < dur * 0.95) pos else 0L
    }

    /** Terminado = visto casi hasta el final. */
    fun isFinished(c: Context, key: String): Boolean {
        val (pos, dur) = progress(c, key) ?: return false
        // Same 95 % threshold that resumePosition excludes, so a finished item never resumes.
        return pos >= dur * 0.95
    }

    // ---- Continuar viendo (películas con progreso parcial) ----
    fun continueMovies(c: Context): List<StreamItem> =
        recents(c, ContentType.MOVIES).filter { resumePosition(c, "m_${it.id}") > 0 }

    // ---- Último episodio visto por serie ----
    fun setLastEpisode(c: Context, seriesId: String, episodeId: String) {
        sp(c).edit().putString("last_$seriesId", episodeId).apply()
    }

    fun lastEpisode(c: Context, seriesId: String): String? =
        sp(c).getString("last_$seriesId", null)

}

// ---- Serialización de StreamItem ----
fun StreamItem.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name)
    .put("image", image ?: "").put("ext", ext ?: "")
    .put("rating", if (rating.isNaN() || rating.isInfinite()) 0.0 else rating)
    .put("added", added).put("year", year)

/**
 * toJson writes a null image or ext as "" and a non-finite rating as 0.0. Here "" becomes null
 * again, and missing fields take defaults.
 */
fun streamItemFrom(o: JSONObject) = StreamItem(
    id = o.optString("id"),
    name = o.optString("name"),
    image = o.optString("image").takeIf { it.isNotEmpty() },
    ext = o.optString("ext").takeIf { it.isNotEmpty() },
    rating = o.optDouble("rating", 0.0).takeIf { !it.isNaN() } ?: 0.0,
    added = o.optLong("added", 0),
    year = o.optInt("year", 0),
)

fun itemsToArray(list: List<StreamItem>): JSONArray = JSONArray().apply { list.forEach { put(it.toJson()) } }
/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
fun itemsFromArray(a: JSONArray?): List<StreamItem> =
    if (a == null) emptyList()
    else (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { streamItemFrom(it) }
