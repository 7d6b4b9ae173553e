// Stands in for the Xtream Codes panel: a small loopback server that answers player_api.php, the stream paths
// /live|movie|series/<user>/<pass>/<id>.<ext> and the catalogue's images from stubs/catalog.json.
package com.eldario.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for the Xtream Codes panel on 127.0.0.1; every call is answered from [catalog]. */
class PanelServer(catalog: File = File("stubs/catalog.json")) {

    private val dir = catalog.absoluteFile.parentFile
    private val cat = JSONObject(catalog.readText())
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server!!.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1 at [port] (0 = any free one). */
    fun start(port: Int = 0): PanelServer {
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "panel").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = pool
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdown()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            dec(kv[0]) to dec(kv.getOrElse(1) { "" })
        }
        val found = try {
            when {
                path == "/player_api.php" -> "application/json" to api(q).toString().toByteArray()
                path.startsWith("/images/") -> image(path.removePrefix("/images/"))
                else -> stream(path)
            }
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
        val (type, body) = found ?: ("text/plain" to "Not found".toByteArray())
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(if (found != null) 200 else 404, body.size.toLong())
        ex.responseBody.write(body)
    }

    // ---- player_api.php ----

    private fun api(q: Map<String, String>): Any {
        val acc = account(q["username"], q["password"]) ?: return denied()
        val action = q["action"] ?: return accountInfo(acc)
        if (!active(acc)) return denied()
        val category = q["category_id"]
        return when (action) {
            "get_live_categories" -> list("live_categories")
            "get_vod_categories" -> list("vod_categories")
            "get_series_categories" -> list("series_categories")
            "get_live_streams" -> streams("live", category, ::live)
            "get_vod_streams" -> streams("vod", category, ::movie)
            "get_series" -> streams("series", category, ::show)
            "get_vod_info" -> vodInfo(q["vod_id"])
            "get_series_info" -> seriesInfo(q["series_id"])
            "get_short_epg" -> shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4)
            else -> JSONArray()
        }
    }

    private fun denied() = JSONObject().put("user_info", JSONObject().put("auth", 0))

    private fun accountInfo(acc: JSONObject): JSONObject {
        val now = System.currentTimeMillis() / 1000
        // exp_date is always now plus exp_days, so it moves with the clock, and max_connections is
        // always "1"; a real panel reports the expiry and connection limit stored for the account.
        return JSONObject()
            .put("user_info", JSONObject().put("username", acc.getString("username")).put("auth", 1)
                .put("status", acc.getString("status"))
                .put("exp_date", (now + acc.getLong("exp_days") * DAY).toString())
                .put("max_connections", "1").put("allowed_output_formats", JSONArray().put("m3u8").put("ts")))
            .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", port.toString())
                .put("server_protocol", "http").put("timezone", "UTC").put("timestamp_now", now))
    }

    private fun streams(key: String, category: String?, map: (JSONObject, Int) -> JSONObject) = JSONArray().apply {
        list(key).objects().filter { category == null || it.optString("category_id") == category }
            .forEachIndexed { i, o -> put(map(o, i + 1)) }
    }

    private fun live(o: JSONObject, num: Int) = JSONObject().put("num", num).put("name", o.getString("name"))
        .put("stream_type", "live").put("stream_id", o.getInt("stream_id")).put("stream_icon", img(o.opt("icon")))
        .put("epg_channel_id", o.getString("name")).put("category_id", o.getString("category_id"))

    private fun movie(o: JSONObject, num: Int) = JSONObject().put("num", num).put("name", o.getString("name"))
        .put("stream_type", "movie").put("stream_id", o.getInt("stream_id")).put("stream_icon", img(o.opt("icon")))
        .put("rating", o.optString("rating")).put("rating_5based", half(o)).put("added", o.optString("added"))
        .put("year", o.opt("year")).put("category_id", o.getString("category_id"))
        .put("container_extension", o.optString("ext", "mp4"))

    private fun show(o: JSONObject, num: Int) = JSONObject().put("num", num).put("name", o.getString("name"))
        .put("series_id", o.getInt("series_id")).put("cover", img(o.opt("icon"))).put("plot", o.opt("plot"))
        .put("cast", o.opt("cast")).put("director", o.opt("director")).put("genre", o.opt("genre"))
        .put("releaseDate", o.opt("year")).put("year", o.opt("year")).put("last_modified", o.optString("added"))
        .put("rating", o.optString("rating")).put("rating_5based", half(o))
        .put("backdrop_path", backdrops(o)).put("youtube_trailer", o.opt("trailer"))
        .put("category_id", o.getString("category_id"))

    private fun vodInfo(id: String?): JSONObject {
        val o = find("vod", "stream_id", id) ?: return JSONObject().put("info", JSONArray()).put("movie_data", JSONArray())
        val secs = o.optInt("duration_secs")
        val info = JSONObject().put("name", o.getString("name")).put("plot", o.opt("plot")).put("genre", o.opt("genre"))
            .put("releasedate", o.opt("year")).put("duration_secs", secs)
            .put("duration", "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60))
            .put("rating", o.optString("rating")).put("cast", o.opt("cast")).put("director", o.opt("director"))
            .put("backdrop_path", backdrops(o)).put("movie_image", img(o.opt("icon")))
            .put("youtube_trailer", o.opt("trailer")).put("tmdb_id", o.opt("tmdb_id"))
        val data = JSONObject().put("stream_id", o.getInt("stream_id")).put("name", o.getString("name"))
            .put("category_id", o.getString("category_id")).put("container_extension", o.optString("ext", "mp4"))
        return JSONObject().put("info", info).put("movie_data", data)
    }

    private fun seriesInfo(id: String?): JSONObject {
        val o = find("series", "series_id", id) ?: return JSONObject().put("info", JSONArray()).put("episodes", JSONArray())
        val info = show(o, 1).put("tmdb", o.opt("tmdb_id"))
        info.remove("num"); info.remove("series_id")
        val episodes = JSONObject()
        seasons(o).forEachIndexed { s, eps ->
            episodes.put("${s + 1}", JSONArray().apply {
                eps.forEachIndexed { i, e ->
                    val secs = e.optInt("duration_secs")
                    put(JSONObject().put("id", e.optString("id")).put("episode_num", i + 1).put("title", e.getString("title"))
                        .put("container_extension", e.optString("ext", "mp4")).put("season", s + 1)
                        .put("info", JSONObject().put("plot", e.opt("plot")).put("duration_secs", secs)
                            .put("movie_image", img(o.opt("backdrop") ?: o.opt("icon")))))
                }
            })
        }
        return JSONObject().put("info", info).put("episodes", episodes)
    }

    /** Programmes of the channel, each epg_minutes long, the first one covering the current time. */
    private fun shortEpg(id: String?, limit: Int): JSONObject {
        val listings = JSONArray()
        val o = find("live", "stream_id", id)
        val titles = o?.optJSONArray("epg")
        if (o != null && titles != null && titles.length() > 0) {
            val len = o.optLong("epg_minutes", 60) * 60
            val slot = System.currentTimeMillis() / 1000 / len
            // Titles repeat through the catalogue's list in equal slots aligned to the clock,
            // whereas a real panel reports its stored guide for the channel.
            for (i in 0 until limit) {
                val start = (slot + i) * len
                listings.put(JSONObject().put("id", "${id}_$start").put("epg_id", o.getString("name"))
                    .put("title", b64(titles.getString(((slot + i) % titles.length()).toInt())))
                    .put("lang", "es")
                    .put("start_timestamp", start.toString()).put("stop_timestamp", (start + len).toString()))
            }
        }
        return JSONObject().put("epg_listings", listings)
    }

    // ---- streams and images ----

    private fun stream(path: String): Pair<String, ByteArray>? {
        val p = path.split('/')   // "", kind, user, pass, <id>.<ext>
        if (p.size != 5 || account(p[2], p[3])?.takeIf(::active) == null) return null
        val id = p[4].substringBeforeLast('.')
        val known = when (p[1]) {
            "live" -> find("live", "stream_id", id) != null
            "movie" -> find("vod", "stream_id", id) != null
            "series" -> list("series").objects().flatMap(::seasons).flatten().any { it.optString("id") == id }
            else -> false
        }
        if (!known) return null
        return when (p[4].substringAfterLast('.', "")) {
            // A one-segment HLS playlist whose segment is the same id as .ts.
            "m3u8" -> "application/vnd.apple.mpegurl" to ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n" +
                "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1.0,\n$id.ts\n#EXT-X-ENDLIST\n").toByteArray()
            "ts" -> "video/mp2t" to File(dir, "media/sample.ts").readBytes()
            else -> "video/mp4" to File(dir, "media/sample.mp4").readBytes()
        }
    }

    /** Only the images that the catalogue names are served. */
    private fun image(name: String): Pair<String, ByteArray>? {
        val named = listOf("live", "vod", "series").flatMap { list(it).objects() }
            .flatMap { listOf(it.optString("icon"), it.optString("backdrop")) }
        // Every served image is labelled image/png, whatever the file holds.
        return if (name.isNotEmpty() && name in named) "image/png" to File(dir, "img/$name").readBytes() else null
    }

    // ---- catalogue ----

    private fun account(user: String?, pass: String?) =
        list("accounts").objects().find { it.getString("username") == user && it.getString("password") == pass }

    private fun active(acc: JSONObject) = acc.getString("status") == "Active"

    private fun list(key: String): JSONArray = cat.optJSONArray(key) ?: JSONArray()

    private fun find(key: String, idKey: String, id: String?) = list(key).objects().find { it.optString(idKey) == id }

    private fun seasons(o: JSONObject) = o.getJSONArray("seasons").let { a -> (0 until a.length()).map { a.getJSONArray(it).objects() } }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun img(name: Any?) = (name as? String)?.let { "$url/images/$it" }

    private fun backdrops(o: JSONObject) = JSONArray().apply { img(o.opt("backdrop"))?.let { put(it) } }

    private fun half(o: JSONObject) = o.optDouble("rating", 0.0).let { Math.round(it * 5) / 10.0 }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private companion object {
        const val DAY = 86_400L
    }
}
