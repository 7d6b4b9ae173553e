/*
 * Keeps viewer profiles, the active profile and each profile's favorites in SharedPreferences,
 * with one preferences file per account. Every access goes through sp, which resolves the current
 * account from Prefs and first runs migrateLegacy, so entries from the older global "perfiles"
 * file move to the first account before any read or write. The profile list is a JSON array under
 * "list", the active id is under "current", and favorites sit under "fav_<profileId>" as a JSON
 * object keyed by ContentType name. Deleting a profile or an account also calls Library.clear for
 * each affected profile id.
 */
package com.eldario.tv

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Profiles {
    const val MAX = 5

    val AVATARS = listOf(
        "😎", "🙂", "😀", "😍", "😜", "😇", "🤓", "🤠",
        "👦", "👧", "👨", "👩", "👴", "👵", "👶", "👱",
        "🐶", "🐱", "🦊", "🐼", "🐨", "🐯", "🦁", "🐵",
        "🐸", "🐰", "🐻", "🐷", "🐧", "🦄", "🐙", "🐢",
        "⚽", "🏀", "🏈", "⚾", "🎾", "🎮", "🎬", "🎵",
        "🎸", "🚗", "🚀", "⭐", "❤️", "👑", "🍕", "🍿"
    )

    /**
     * Cada cuenta conecta sus propios perfiles, así que las preferencias
     * guardan los perfiles separados por cuenta.
     */
    private fun prefsName(accountId: String?): String {
        // Every character outside A-Z, a-z and 0-9 becomes "_", so "a.b@c" gives "perfiles_a_b_c",
        // and a null account gives "perfiles_none".
        val safe = (accountId ?: "none").replace(Regex("[^A-Za-z0-9]"), "_")
        return "perfiles_$safe"
    }

    private fun sp(c: Context): SharedPreferences {
        val acc = Prefs.currentAccount(c)
        migrateLegacy(c)
        return c.getSharedPreferences(prefsName(acc?.id), Context.MODE_PRIVATE)
    }

    /**
     * Migración de instalaciones previas: mueve los perfiles antiguos (un
     * único archivo global "perfiles") a la primera cuenta.
     */
    private fun migrateLegacy(c: Context) {
        val old = c.getSharedPreferences("perfiles", Context.MODE_PRIVATE)
        // Once the old file has been cleared this returns at once. With no accounts yet, the old
        // data stays in place and is tried again on the next call.
        if (old.all.isEmpty()) return
        val first = Prefs.accounts(c).firstOrNull() ?: return
        val dest = c.getSharedPreferences(prefsName(first.id), Context.MODE_PRIVATE).edit()
        old.all.forEach { (k, v) ->
            when (v) {
                is String -> dest.putString(k, v)
                is Boolean -> dest.putBoolean(k, v)
                is Int -> dest.putInt(k, v)
                is Long -> dest.putLong(k, v)
                is Float -> dest.putFloat(k, v)
            }
        }
        dest.apply()
        // Clearing after the copy stops later calls from copying the same entries again.
        old.edit().clear().apply()
    }

    /** Borra todos los datos de una cuenta. */
    fun deleteAccountData(c: Context, accountId: String) {
        // Opens the account's file directly instead of through sp, so any account can be wiped,
        // not only the current one.
        val p = c.getSharedPreferences(prefsName(accountId), Context.MODE_PRIVATE)
        // Borra también la biblioteca de cada perfil de esta cuenta
        val a = try { JSONArray(p.getString("list", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        for (i in 0 until a.length()) {
            val id = a.optJSONObject(i)?.optString("id") ?: continue
            Library.clear(c, id)
        }
        p.edit().clear().apply()
    }

    fun all(c: Context): List<Profile> {
        // A missing or unparsable list reads as empty, which makes ensureDefault create a fresh
        // profile.
        val a = try { JSONArray(sp(c).getString("list", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            Profile(
                id = o.optString("id"),
                name = o.optString("name"),
                avatar = o.optString("avatar", AVATARS[0]),
                pin = o.optString("pin")
            )
        }
    }

    private fun saveAll(c: Context, list: List<Profile>) {
        val a = JSONArray()
        list.forEach {
            a.put(
                JSONObject()
                    .put("id", it.id).put("name", it.name)
                    .put("avatar", it.avatar).put("pin", it.pin)
            )
        }
        sp(c).edit().putString("list", a.toString()).apply()
    }

    /**
     * The current millisecond time in base 36; for example, 1000 ms gives "rs".
     */
    fun newId(): String = System.currentTimeMillis().toString(36)

    fun upsert(c: Context, p: Profile) {
        val list = all(c).toMutableList()
        val i = list.indexOfFirst { it.id == p.id }
        // An existing profile keeps its position in the list, while a new one is appended at the
        // end.
        if (i >= 0) list[i] = p else list.add(p)
        saveAll(c, list)
    }

    fun delete(c: Context, id: String) {
        saveAll(c, all(c).filter { it.id != id })
        // Borra también sus favoritos y su biblioteca
        sp(c).edit().remove("fav_$id").apply()
        Library.clear(c, id)
        // Clears the active selection when the deleted profile was the active one, so current then
        // returns null.
        if (currentId(c) == id) setCurrent(c, null)
    }

    /** Crea un perfil inicial si no hay ninguno. */
    fun ensureDefault(c: Context) {
        if (all(c).isEmpty()) {
            upsert(c, Profile(newId(), "Principal", AVATARS[0], ""))
        }
    }

    /**
     * Stored in the account's own file, so each account remembers its own active profile.
     */
    fun currentId(c: Context): String? = sp(c).getString("current", null)
    fun setCurrent(c: Context, id: String?) = sp(c).edit().putString("current", id).apply()

    fun current(c: Context): Profile? {
        val id = currentId(c) ?: return null
        return all(c).find { it.id == id }
    }

    // --- Favoritos del perfil activo ---

    private fun favKey(c: Context): String = "fav_${currentId(c) ?: "none"}"

    private fun favJson(c: Context): JSONObject {
        // Unparsable data yields an empty object, so favorites reads as empty for every type.
        return try { JSONObject(sp(c).getString(favKey(c), "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
    }

    fun favorites(c: Context, type: ContentType): List<StreamItem> =
        itemsFromArray(favJson(c).optJSONArray(type.name))

    /** Añade o quita el favorito. Devuelve true si ahora es favorito. */
    fun toggleFavorite(c: Context, type: ContentType, item: StreamItem): Boolean {
        val list = favorites(c, type).toMutableList()
        val exists = list.any { it.id == item.id }
        // Favorites are kept newest first; removal drops every entry with the same id.
        if (exists) list.removeAll { it.id == item.id } else list.add(0, item)
        // The whole object is re-read so that the arrays for the other content types survive the
        // write.
        val o = favJson(c)
        o.put(type.name, itemsToArray(list))
        sp(c).edit().putString(favKey(c), o.toString()).apply()
        return !exists
    }

    /** Vacía todos los favoritos (de todos los tipos) del perfil activo. */
    fun clearFavorites(c: Context) {
        // Removes the entire key, covering every content type at once.
        sp(c).edit().remove(favKey(c)).apply()
    }
}
