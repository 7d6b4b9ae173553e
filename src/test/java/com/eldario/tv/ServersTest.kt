/*
 * Checks how the server list is built from the remote configuration and how login fails over
 * across it. The remote JSON is written under the json key of the remote preferences before each
 * call.
 */
package com.eldario.tv

import android.content.Context
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private fun remote(servers: JSONArray): Context = TestPanel.app.also {
        it.getSharedPreferences("remote", Context.MODE_PRIVATE).edit()
            .putString("json", JSONObject().put("servers", servers).toString()).commit()
    }

    @Test fun remoteServersComeFirstFilteredTrimmedAndUnique() {
        val c = remote(JSONArray().put("http://a.test/").put(JSONObject().put("url", "http://b.test").put("enabled", false))
            .put(JSONObject().put("url", "https://c.test//")).put("ftp://d.test").put(" http://a.test ")
            .put(Config.SERVER_URLS[0] + "/"))
        // Trailing slashes and spaces are removed; disabled entries, ftp and duplicates are
        // dropped. The remote servers come first, and the one matching Config.SERVER_URLS[0]
        // merges into the built-in list.
        assertEquals(listOf("http://a.test", "https://c.test") + Config.SERVER_URLS, RemoteConfig.servers(c))
    }

    @Test fun loginFailsOverPastDeadServerAndReportsCredentialsBeforeNetwork() {
        // Binding port 0 yields a free local port, which use closes at once, so connections to it
        // are refused.
        val dead = "http://127.0.0.1:" + ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val c = remote(JSONArray().put(dead).put(TestPanel.panel.url))
        assertEquals(TestPanel.panel.url, runBlocking { Servers.login(c, TestPanel.USER, TestPanel.PASS) })
        val e = try { runBlocking { Servers.login(c, TestPanel.USER, "mal") }; null } catch (e: Exception) { e }
        // A wrong password must fail with the panel's message and not an IOException, so bad
        // credentials are not reported as a network failure.
        assertTrue("$e", e !is IOException && e?.message == "Usuario o contraseña incorrectos")
    }
}
