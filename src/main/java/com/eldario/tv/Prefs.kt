/*
 * Keeps saved Xtream accounts as a JSON array in one private SharedPreferences file, along with a
 * current-account pointer, per-account expiry keys and app-wide playback settings. Every account
 * read goes through accounts(), which first folds the old single-account keys into the array.
 * Accounts are keyed by user@host, built from the server URL minus its scheme, and the current
 * pointer, the expts_<id> keys and profile data all hang off that id.
 */
package com.eldario.tv

import android.app.ActivityManager
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.util.Date

/** Saved Xtream accounts, one of which is "current", plus app settings. */
object Prefs {

    private fun sp(c: Context) = c.getSharedPreferences("cuenta", Context.MODE_PRIVATE)

    fun accounts(c: Context): List<SavedAccount> {
        migrateLegacy(c)
        // A missing or corrupt stored array yields an empty list instead of throwing, and
        // mapNotNull skips entries that are not objects.
        val a = try { JSONArray(sp(c).getString("accounts", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            // An absent server is saved as an empty string, so ifEmpty maps it back to null.
            SavedAccount(it.optString("id"), it.optString("user"), it.optString("pass"),
                it.optString("server").ifEmpty { null })
        }
    }

    private fun saveAccounts(c: Context, list: List<SavedAccount>) {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("id", it.id).put("user", it.user).put("pass", it.pass)
                .put("server", it.server ?: ""))
        }
        sp(c).edit().putString("accounts", a.toString()).apply()
    }

    /** Old single-account keys -> one entry. */
    private fun migrateLegacy(c: Context) {
        val p = sp(c)
        // Runs only while both old keys u and p exist; once they are removed below, it returns at
        // once on every later read.
        val u = p.getString("u", null) ?: return
        val pass = p.getString("p", null) ?: return
        val server = p.getString("server", null)
        val id = "$u@${server?.substringAfter("://") ?: ""}"
        val a = try { JSONArray(p.getString("accounts", "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        a.put(JSONObject().put("id", id).put("user", u).put("pass", pass)
            .put("server", server ?: ""))
        // One edit stores the array, makes the migrated entry current, moves the old string expiry
        // into expts_<id> (0 if unparsable) and drops the legacy keys.
        p.edit().putString("accounts", a.toString()).putString("current", id)
            .putLong("expts_$id", p.getString("exp", null)?.toLongOrNull() ?: 0L)
            .remove("u").remove("p").remove("server").remove("exp").apply()
    }

    fun currentAccount(c: Context): SavedAccount? {
        val list = accounts(c)
        val id = sp(c).getString("current", null)
        // A stale or missing current id falls back to the first saved account; the result is null
        // only when none are saved.
        return list.find { it.id == id } ?: list.firstOrNull()
    }

    /** Adds (or replaces) an account and makes it current. */
    fun addAccount(c: Context, user: String, pass: String, server: String) {
        val id = "$user@${server.substringAfter("://")}"
        // Dropping any entry with this id first keeps ids unique; the new or updated account goes
        // to the end.
        val list = accounts(c).filterNot { it.id == id } + SavedAccount(id, user, pass, server)
        saveAccounts(c, list)
        sp(c).edit().putString("current", id).apply()
    }

    fun switchTo(c: Context, id: String) {
        sp(c).edit().putString("current", id).apply()
    }

    /** Removes the current account and its per-account data. Returns true if
     *  another account is now current. */
    fun clear(c: Context): Boolean {
        val cur = currentAccount(c) ?: return false
        Profiles.deleteAccountData(c, cur.id)
        val rest = accounts(c).filterNot { it.id == cur.id }
        saveAccounts(c, rest)
        // When rest is empty, writing a null current clears the key.
        sp(c).edit().remove("expts_${cur.id}").putString("current", rest.firstOrNull()?.id).apply()
        return rest.isNotEmpty()
    }

    fun hasAccount(c: Context) = currentAccount(c) != null

    fun credentials(c: Context): Pair<String, String>? =
        currentAccount(c)?.let { it.user to it.pass }

    /** Server of the *current* account. Accounts without a stored server
     *  fall back to the first known server. */
    fun server(c: Context): String {
        currentAccount(c)?.server?.let { return it }
        // Order: the account's own server, then the first remotely configured server, then the
        // first built-in URL.
        return RemoteConfig.servers(c).firstOrNull() ?: Config.SERVER_URLS.first()
    }

    /** Pins the current account to the chosen server. */
    fun setServer(c: Context, url: String) {
        val cur = currentAccount(c) ?: return
        // Only the server changes; the id keeps the host it was created with.
        saveAccounts(c, accounts(c).map { if (it.id == cur.id) it.copy(server = url) else it })
    }

    fun api(c: Context): XtreamApi? =
        currentAccount(c)?.let { XtreamApi(server(c), it.user, it.pass, c.cacheDir, liveFormat(c)) }

    fun introMode(c: Context) = sp(c).getString("intro", "sound") ?: "sound"
    fun setIntroMode(c: Context, mode: String) = sp(c).edit().putString("intro", mode).apply()

    // Hero trailer mode; without a stored choice it defaults to "off" on
    // low-memory devices and "mute" otherwise.
    fun heroTrailerMode(c: Context): String {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // The cut-off is 1,500 MiB, i.e. 1,572,864,000 bytes of total memory.
        val lowRam = am.isLowRamDevice || mi.totalMem < 1_500L * 1024 * 1024
        val legacy = if (sp(c).contains("hero_trailer"))
            (if (sp(c).getBoolean("hero_trailer", true)) "mute" else "off") else null
        // Precedence: an explicit hero_mode, then the old boolean hero_trailer (true gives mute,
        // false gives off), then the memory-based default.
        return sp(c).getString("hero_mode", null) ?: legacy ?: if (lowRam) "off" else "mute"
    }
    fun setHeroTrailerMode(c: Context, mode: String) = sp(c).edit().putString("hero_mode", mode).apply()
    fun liveFormat(c: Context) = sp(c).getString("live_format", Config.LIVE_FORMAT) ?: Config.LIVE_FORMAT
    fun setLiveFormat(c: Context, f: String) = sp(c).edit().putString("live_format", f).apply()

    /** Stores the account's expiry (epoch seconds) for the current account. */
    fun setExpiry(c: Context, epochSecs: Long?) {
        val cur = currentAccount(c) ?: return
        // Null is stored as 0, which expiryWarning treats as no known expiry.
        sp(c).edit().putLong("expts_${cur.id}", epochSecs ?: 0L).apply()
    }

    /** A human warning when the current account expires soon or has expired. */
    fun expiryWarning(c: Context): String? {
        val cur = currentAccount(c) ?: return null
        val ts = sp(c).getLong("expts_${cur.id}", 0L)
        if (ts <= 0) return null
        val left = ts * 1000L - System.currentTimeMillis()
        // Warns only within the last three days (259,200,000 ms) or after expiry. For example, 2
        // days left is about 172,800,000 ms, which gives expires_soon, and a negative value gives
        // expired_on.
        if (left > 3L * 24 * 3600 * 1000) return null
        val date = DateFormat.getDateInstance(DateFormat.LONG)
            .format(Date(ts * 1000L))
        return c.getString(if (left > 0) R.string.expires_soon else R.string.expired_on, date)
    }
}
