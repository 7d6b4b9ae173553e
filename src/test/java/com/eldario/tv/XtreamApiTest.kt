/*
 * Tests XtreamApi against small HTTP servers on loopback. The tests cover the disk cache for
 * category lists, the User-Agent fallback and error messages of login, and the parsing of series
 * and short EPG replies. Most tests build their own server with serve and point an XtreamApi at
 * its port, with the temporary folder as cache root. The tests stop the server when they finish.
 */
package com.eldario.tv

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XtreamApiTest {
    /**
     * A fresh folder for each test, so no cached replies carry over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** A tiny panel on 127.0.0.1 that answers each request with [answer] (code to body). */
    private fun serve(answer: (HttpExchange) -> Pair<Int, String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (code, body) = answer(ex)
                val b = body.toByteArray()
                // The exact body length is sent before the body is written, so the client reads a
                // complete reply.
                ex.sendResponseHeaders(code, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }

    /**
     * The cache root is tmp.root, so every XtreamApi built in one test shares the same disk cache.
     */
    private fun api(s: HttpServer, user: String = "u", pass: String = "p") =
        XtreamApi("http://127.0.0.1:${s.address.port}/", user, pass, tmp.root)

    private fun errorOf(block: suspend () -> Unit): String? = try {
        // fail throws AssertionError, which is not an Exception, so a block that succeeds makes
        // the test fail instead of returning null.
        runBlocking { block() }; fail("no error"); null
    } catch (e: Exception) { e.message }

    @Test fun diskCacheIsReusedRefreshedWhenOldKeptWhenDownAndDroppedWhenCorrupt() {
        var name = "Uno"
        var calls = 0
        // calls counts the downloads that actually reach the panel, and the name changes between
        // calls.
        val s = serve { calls++; 200 to """[{"category_id":"1","category_name":"$name"}]""" }
        val api = api(s)
        val names = { runBlocking { api.categories(ContentType.MOVIES) }.map { it.name } }
        assertEquals(listOf("Uno"), names())
        name = "Dos"
        // The second call is answered from the disk cache, so the new name is not seen yet.
        assertEquals("fresh copy comes from disk", listOf("Uno"), names())
        assertEquals(1, calls)
        // The cache lives in an "api" subfolder and holds one file for this single request.
        val file = tmp.root.resolve("api").listFiles()!!.single()
        // Setting the file time back 7 hours makes the copy count as expired.
        file.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
        assertEquals("an expired copy is downloaded again", listOf("Dos"), names())
        file.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
        s.stop(0)
        // With the server stopped, the expired copy is still returned instead of an error.
        assertEquals("panel down: the old copy", listOf("Dos"), names())
        // A truncated JSON file makes the call fail with the invalid-reply message and deletes the
        // cached file.
        file.writeText("""[{"category_id":""")
        assertEquals("Respuesta inválida del servidor", errorOf { api.categories(ContentType.MOVIES) })
        assertFalse(file.exists())
    }

    @Test fun userAgentRetriesOn401And403AndLineNotFoundMeansWrongCredentials() {
        val seen = mutableListOf<String>()
        val s = serve { ex ->
            val ua = ex.requestHeaders.getFirst("User-Agent")
            seen += ua
            val user = ex.requestURI.query.substringAfter("username=").substringBefore('&')
            // The username cases come before the agent cases, so those users get the same reply
            // whatever agent is sent.
            when {
                user == "line" -> 401 to "LINE user NOT FOUND"
                user == "boom" -> 500 to "oops"
                ua.startsWith("Mozilla") -> 200 to """{"user_info":{"auth":1,"status":"Active","exp_date":"1900000000"}}"""
                ua.startsWith("okhttp") -> 403 to "blocked"
                else -> 401 to "no"
            }
        }
        // An okhttp agent gets 403 and unknown agents get 401, so login keeps switching agents
        // until a Mozilla one succeeds; the expiry comes from the exp_date string.
        assertEquals(1_900_000_000L, runBlocking { api(s).login() }.expiry)
        assertTrue(seen.size >= 3 && seen.last().startsWith("Mozilla"))
        assertEquals("each agent is tried once", seen.distinct(), seen)
        seen.clear()
        runBlocking { api(s).login() }
        // A new XtreamApi instance sends the successful agent first and needs only one request.
        assertEquals("the agent that worked goes first", 1, seen.size)
        seen.clear()
        // A 401 whose body says the line was not found ends at once with the credentials message,
        // without trying other agents.
        assertEquals("Usuario o contraseña incorrectos", errorOf { api(s, "line").login() })
        assertEquals(1, seen.size)
        seen.clear()
        // A 500 reply becomes "Error del servidor (500)" after one request.
        assertEquals("Error del servidor (500)", errorOf { api(s, "boom").login() })
        assertEquals("no retry after other codes", 1, seen.size)
        s.stop(0)
    }

    @Test fun loginRefusesWrongCredentialsAndInactiveAccounts() {
        val url = TestPanel.panel.url
        // A wrong password gives the credentials message; an account whose status is not Active
        // gives "Cuenta: " followed by that status.
        assertEquals("Usuario o contraseña incorrectos", errorOf { XtreamApi(url, "demo", "x", tmp.root).login() })
        assertEquals("Cuenta: Expired", errorOf { XtreamApi(url, "vencida", "vencida1234", tmp.root).login() })
    }

    @Test fun seriesEpisodesAsObjectOrArrayAndEpgTitles() {
        val b64 = { t: String -> java.util.Base64.getEncoder().encodeToString(t.toByteArray()) }
        val s = serve { ex ->
            val q = ex.requestURI.query
            200 to when {
                "series_id=obj" in q -> """{"info":{"name":"O"},"episodes":{"2":[{"id":"c","episode_num":"1"}],
                    "1":[{"id":"b","episode_num":"2"},{"id":"a","episode_num":"1"}]}}"""
                "series_id=arr" in q -> """{"info":{"name":"A"},"episodes":[[{"id":"a","episode_num":"1"}],
                    [{"id":"b","episode_num":"2"},{"id":"c","episode_num":"1"}]]}"""
                else -> """{"epg_listings":[{"title":"${b64("Fútbol: Liga")}","start_timestamp":"1000","stop_timestamp":"2000"},
                    {"title":"${b64("Noticias")}","start_timestamp":"5000"}]}"""
            }
        }
        val shape = { id: String ->
            runBlocking { api(s).details(ContentType.SERIES, id) }.seasons.map { it.number to it.episodes.map { e -> e.id } }
        }
        // In the object form, seasons come out in key order and episodes in episode_num order (a
        // before b), not in the order they were sent.
        assertEquals(listOf("1" to listOf("a", "b"), "2" to listOf("c")), shape("obj"))
        // In the array form, seasons are numbered from 1 by position, and each season is again
        // ordered by episode_num (c, then b).
        assertEquals(listOf("1" to listOf("a"), "2" to listOf("c", "b")), shape("arr"))
        // EPG titles are Base64-decoded, and a listing with no stop time ends one hour after it
        // starts (5000 + 3600 = 8600).
        assertEquals(listOf(EpgEntry("Fútbol: Liga", 1000, 2000), EpgEntry("Noticias", 5000, 8600)),
            runBlocking { api(s).shortEpg("7") })
        s.stop(0)
    }
}
