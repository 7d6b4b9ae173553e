package com.eldario.tv

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la API Xtream Codes (player_api.php).
 *
 *  - Las respuestas se cachean a disco como JSON y se parsean en streaming
 *    (android.util.JsonReader), leyendo solo los campos necesarios: la lista
 *    completa nunca se materializa en memoria como objetos org.json.
 *  - Catálogos (categorías / películas / series): caché de 6 h (30 min si se
 *    pide una categoría concreta); con red caída se usa la última copia aunque
 *    esté vencida.
 *  - Detalles: películas 24 h, series 6 h.
 */
class XtreamApi(
    server: String,
    private val user: String,
    private val pass: String,
    private val cacheRoot: File,
    private val liveFormat: String = Config.LIVE_FORMAT,
) {

    /**
     * Trailing slashes are removed so the "/" in the URL builders never doubles.
     */
    private val base = server.trimEnd('/')

    /** Identificador de la cuenta (host+usuario). La contraseña no entra al id. */
    val cacheId: String get() = "$base|$user|"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun buildUrl(action: String?, extra: String): String =
        buildString {
            append("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}")
            if (action != null) append("&action=$action")
            append(extra)
        }

    /** Prueba los UAs en orden, empezando por el último que funcionó. */
    private fun open(url: String): HttpURLConnection {
        var lastCode = 0
        // The last user agent that got a 2xx goes first, then the rest in list order without
        // repeating it. If userAgent is the VLC one, the order is VLC, okhttp, http.agent (when
        // set), then Mozilla.
        for (ua in (listOf(userAgent) + USER_AGENTS.filter { it != userAgent })) {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
                setRequestProperty("User-Agent", ua)
                setRequestProperty("Accept", "*/*")
            }
            // A connection failure is rethrown at once, so other user agents are tried only after
            // an HTTP status, never after a network error.
            val code = try { c.responseCode } catch (e: Exception) { c.disconnect(); throw e }
            // The working agent is stored in the shared companion field, so every instance starts
            // with it on its next request.
            if (code in 200..299) { userAgent = ua; return c }
            lastCode = code
            // Un cuerpo de error con "LINE" y "NOT FOUND" indica credenciales incorrectas.
            val errBody = try { c.errorStream?.bufferedReader()?.use { it.readText() } ?: "" } catch (e: Exception) { "" }
            c.disconnect()
            if (errBody.contains("LINE", true) && errBody.contains("NOT FOUND", true))
                throw Exception("Usuario o contraseña incorrectos")
            // Only 401 and 403 move on to the next user agent. Any other non-2xx status ends the
            // loop and is reported with its code.
            if (code != 403 && code != 401) break   // solo reintenta por bloqueo / auth
        }
        throw Exception(
            if (lastCode == 403) "El servidor rechazó la conexión (403). Revisa que la cuenta esté activa o contacta a soporte."
            else "Error del servidor ($lastCode)"
        )
    }

    /** GET que devuelve la respuesta completa como texto. */
    private suspend fun requestText(action: String?, extra: String = ""): String = withContext(Dispatchers.IO) {
        val c = open(buildUrl(action, extra))
        try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    /** Descarga (con caché a disco) la respuesta cruda de una acción y devuelve el
     *  archivo para parsearlo en streaming. Se escribe a .tmp y se renombra para no
     *  dejar cachés a medio terminar. Si la red falla y existe una copia (aunque
     *  esté vencida) la devuelve. */
    private suspend fun cached(action: String, extra: String, maxAgeMs: Long): File = withContext(Dispatchers.IO) {
        val dir = File(cacheRoot, "api").apply { mkdirs() }
        // The cache key is the MD5 of host, user, action and extra params, so each category or id
        // gets its own file.
        val file = File(dir, (base + "|" + user + "|" + action + "|" + extra).md5() + ".json")
        val age = System.currentTimeMillis() - file.lastModified()
        // A file is reused only when it exists, is non-empty and is younger than maxAgeMs.
        // Anything else triggers a download.
        if (file.exists() && file.length() > 0 && age < maxAgeMs) return@withContext file
        try {
            val c = open(buildUrl(action, extra))
            try {
                // Escribe primero a .tmp y solo promociona a caché al completar: así un
                // stream a medio terminar (error de red) no queda como caché válida.
                val tmp = File(dir, file.name + ".tmp")
                c.inputStream.use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output, 64 * 1024) } }
                // If the rename does not succeed, the tmp is copied over the cache file and then
                // removed.
                if (!tmp.renameTo(file)) { tmp.copyTo(file, overwrite = true); tmp.delete() }
                file
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // On any failure a non-empty file is still returned even if expired. With no such file
            // the original error propagates.
            if (file.exists() && file.length() > 0) file else throw e   // sin caché válida, propaga
        }
    }

    /** Envuelve el parseo: si el archivo en disco resultó corrupto, lo borra y
     *  emite un mensaje útil en vez del error crudo del parser. */
    private fun <T> safeParse(file: File, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        // Deleting the file makes the next call download again instead of failing on the same
        // cached copy until it expires or the network drops.
        file.delete()
        throw Exception("Respuesta inválida del servidor")
    }

    /** Lee del archivo un array JSON de objetos planos (campos string), conservando
     *  solo los campos indicados. JsonReader no materializa el árbol completo. */
    private fun readObjects(file: File, wanted: Set<String>): List<Map<String, String?>> {
        val out = ArrayList<Map<String, String?>>()
        val reader = JsonReader(InputStreamReader(BufferedInputStream(FileInputStream(file), 64 * 1024), Charsets.UTF_8))
        reader.use { r ->
            if (r.peek() != JsonToken.BEGIN_ARRAY) return out
            r.beginArray()
            while (r.hasNext()) {
                // Non-object elements are skipped so one odd entry does not abort the whole list.
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                r.beginObject()
                val m = HashMap<String, String?>(8)
                while (r.hasNext()) {
                    val k = r.nextName()
                    if (k in wanted) m[k] = r.valueOrNull() else r.skipValue()
                }
                r.endObject()
                out.add(m)
            }
            r.endArray()
        }
        return out
    }

    suspend fun login(): Account {
        val j = JSONObject(requestText(null))
        val user = j.optJSONObject("user_info") ?: throw Exception("Respuesta inválida del servidor")
        if (user.optInt("auth", 0) != 1) throw Exception("Usuario o contraseña incorrectos")
        // status is checked only when present. Any value other than Active (case-insensitive)
        // fails with that value in the message.
        user.str("status")?.let { if (!it.equals("Active", true)) throw Exception("Cuenta: $it") }
        // An exp_date that is not a plain number becomes null.
        return Account(expiry = user.str("exp_date")?.toLongOrNull())
    }

    suspend fun categories(type: ContentType): List<Category> = withContext(Dispatchers.IO) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_categories"
            ContentType.MOVIES -> "get_vod_categories"
            ContentType.SERIES -> "get_series_categories"
        }
        val f = cached(action, "", 6 * HOUR)
        safeParse(f) {
            readObjects(f, setOf("category_id", "category_name")).mapNotNull { m ->
                val id = m["category_id"] ?: return@mapNotNull null
                Category(id, m["category_name"].clean() ?: "—")
            }
        }
    }

    suspend fun items(type: ContentType, categoryId: String?): List<StreamItem> = withContext(Dispatchers.IO) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_streams"
            ContentType.MOVIES -> "get_vod_streams"
            ContentType.SERIES -> "get_series"
        }
        val extra = if (categoryId != null) "&category_id=${enc(categoryId)}" else ""
        // A single category is kept for 30 min (HOUR / 2 = 1_800_000 ms) and the full catalogue
        // for 6 h.
        val f = cached(action, extra, if (categoryId == null) 6 * HOUR else HOUR / 2)
        // Solo los campos necesarios según el tipo.
        val fields = when (type) {
            ContentType.LIVE -> setOf("stream_id", "name", "stream_icon", "added")
            ContentType.MOVIES -> setOf(
                "stream_id", "name", "stream_icon", "container_extension", "rating", "rating_5based", "added",
                "year", "releaseDate", "release_date",
            )
            ContentType.SERIES -> setOf(
                "series_id", "name", "cover", "rating", "rating_5based", "last_modified",
                "year", "releaseDate", "release_date",
            )
        }
        safeParse(f) {
            readObjects(f, fields).mapNotNull { m ->
                val rating = m["rating"]?.toDoubleOrNull()?.takeIf { it > 0 }
                    ?: m["rating_5based"]?.toDoubleOrNull()?.times(2)
                    ?: 0.0
                when (type) {
                    ContentType.LIVE -> StreamItem(
                        id = m["stream_id"] ?: return@mapNotNull null, name = m["name"] ?: "",
                        image = m["stream_icon"].clean(), ext = null, rating = 0.0,
                        added = m["added"]?.toLongOrNull() ?: 0,
                    )
                    ContentType.MOVIES -> StreamItem(
                        id = m["stream_id"] ?: return@mapNotNull null, name = m["name"] ?: "",
                        image = m["stream_icon"].clean(), ext = m["container_extension"].clean() ?: "mp4",
                        rating = rating, added = m["added"]?.toLongOrNull() ?: 0,
                        year = yearOf(arrayOf(m["year"], m["releaseDate"], m["release_date"]), m["name"] ?: ""),
                    )
                    ContentType.SERIES -> StreamItem(
                        id = m["series_id"] ?: return@mapNotNull null, name = m["name"] ?: "",
                        image = m["cover"].clean(), ext = null, rating = rating,
                        added = m["last_modified"]?.toLongOrNull() ?: 0,
                        year = yearOf(arrayOf(m["year"], m["releaseDate"], m["release_date"]), m["name"] ?: ""),
                    )
                }
            }
        }
    }

    suspend fun details(type: ContentType, id: String): Details = withContext(Dispatchers.IO) {
        val action = if (type == ContentType.MOVIES) "get_vod_info" else "get_series_info"
        val idParam = if (type == ContentType.MOVIES) "vod_id" else "series_id"
        // Películas se cachean 24 h; series 6 h.
        val f = cached(action, "&$idParam=${enc(id)}", if (type == ContentType.MOVIES) 24 * HOUR else 6 * HOUR)
        safeParse(f) {
            val j = JSONObject(f.readText())
            if (type == ContentType.MOVIES) {
                val info = j.optJSONObject("info") ?: JSONObject()
                val data = j.optJSONObject("movie_data")
                Details(
                    title = info.str("name") ?: data?.str("name") ?: "",
                    plot = info.str("plot") ?: info.str("description"),
                    genre = info.str("genre"),
                    year = (info.str("releasedate") ?: info.str("release_date"))?.take(4),
                    durationSecs = info.str("duration_secs")?.toIntOrNull() ?: parseDuration(info.str("duration")),
                    rating = info.str("rating")?.toDoubleOrNull() ?: 0.0,
                    cast = info.str("cast") ?: info.str("actors"),
                    director = info.str("director"),
                    backdrop = info.backdropOf(),
                    poster = info.str("movie_image") ?: info.str("cover_big"),
                    trailer = info.str("youtube_trailer"),
                    ext = data?.str("container_extension"),
                    tmdbId = info.str("tmdb_id") ?: info.str("tmdb"),
                )
            } else {
                val info = j.optJSONObject("info") ?: JSONObject()
                val seasons = linkedMapOf<String, MutableList<Episode>>()
                // 'episodes' suele venir como objeto {temporada: [eps]}; si viene array, indexa por posición.
                val eps = j.opt("episodes")
                when (eps) {
                    is JSONObject -> for (key in eps.keys()) {
                        val arr = eps.optJSONArray(key) ?: continue
                        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { seasons.add(it, key) }
                    }
                    is JSONArray -> for (i in 0 until eps.length()) {
                        val v = eps.opt(i)
                        // In the array form, a nested array at index i becomes season i+1, so
                        // index 0 is season "1". A bare episode object goes into season "1".
                        if (v is JSONArray) for (k in 0 until v.length()) v.optJSONObject(k)?.let { seasons.add(it, (i + 1).toString()) }
                        else if (v is JSONObject) seasons.add(v, "1")
                    }
                }
                Details(
                    title = info.str("name") ?: "",
                    plot = info.str("plot"),
                    genre = info.str("genre"),
                    year = (info.str("releaseDate") ?: info.str("releasedate"))?.take(4),
                    durationSecs = 0,
                    rating = info.str("rating")?.toDoubleOrNull() ?: 0.0,
                    cast = info.str("cast"),
                    director = info.str("director"),
                    backdrop = info.backdropOf(),
                    poster = info.str("cover"),
                    trailer = info.str("youtube_trailer"),
                    ext = null,
                    seasons = seasons.entries.sortedBy { it.key.toIntOrNull() ?: Int.MAX_VALUE }
                        .map { Season(it.key, it.value.sortedBy { e -> e.number }) },
                    tmdbId = info.str("tmdb") ?: info.str("tmdb_id"),
                )
            }
        }
    }

    private fun MutableMap<String, MutableList<Episode>>.add(o: JSONObject, season: String) {
        // The episode's own season field wins over the key it was grouped under.
        val s = o.str("season") ?: season
        val ei = o.optJSONObject("info") ?: JSONObject()
        // Algunos proveedores omiten campos de ciertos episodios: defaults seguros
        // en num/título/ext.
        val num = o.str("episode_num")?.toIntOrNull() ?: 0
        this.getOrPut(s) { mutableListOf() }.add(Episode(
            id = o.optString("id"), title = o.str("title") ?: "Episodio $num", ext = o.str("container_extension") ?: "mp4",
            number = num, plot = ei.str("plot"), image = ei.str("movie_image"),
            durationSecs = ei.str("duration_secs")?.toIntOrNull() ?: parseDuration(ei.str("duration")),
        ))
    }

    suspend fun shortEpg(streamId: String): List<EpgEntry> = withContext(Dispatchers.IO) {
        // EPG is fetched fresh on each call with no disk cache and limited to 4 listings.
        val j = JSONObject(requestText("get_short_epg", "&stream_id=${enc(streamId)}&limit=4"))
        val arr = j.optJSONArray("epg_listings") ?: return@withContext emptyList()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o ->
            val title = o.str("title").b64() ?: return@mapNotNull null
            val s = o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            // A missing stop time assumes one hour, so start 1000 gives stop 4600.
            val e = o.str("stop_timestamp")?.toLongOrNull() ?: (s + 3600)
            EpgEntry(title, s, e)
        }
    }

    /** Base64 → UTF-8. Si el valor no es base64 válido lo devuelve tal cual. */
    private fun String?.b64(): String? {
        if (this == null) return null
        val s = try { String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8) } catch (e: Exception) { this }
        // Blank results become null so callers treat them like a missing field.
        return s.trim().ifBlank { null }
    }

    fun liveUrl(id: String) = "$base/live/$user/$pass/$id.$liveFormat"
    fun movieUrl(id: String, ext: String?) = "$base/movie/$user/$pass/$id.${ext ?: "mp4"}"
    fun episodeUrl(ep: Episode) = "$base/series/$user/$pass/${ep.id}.${ep.ext}"

    companion object {
        private const val HOUR = 3_600_000L

        private val USER_AGENTS by lazy {
            listOfNotNull(
                "okhttp/4.12.0",
                System.getProperty("http.agent"),
                "VLC/3.0.20 LibVLC/3.0.20",
                "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
            ).distinct()
        }
        /** UA que funcionó la última vez (se recuerda para las siguientes peticiones). */
        @Volatile var userAgent: String = "okhttp/4.12.0"
            private set
    }
}
