@file:JvmName("LibraryKt")

package com.eldario.tv

import org.json.JSONArray
import org.json.JSONObject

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
