package com.eldario.tv

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// ---- Vistas ----

/** Agranda la vista a [scale] mientras tiene el foco (D-pad). */
fun zoomOnFocus(v: View, scale: Float) {
    v.setOnFocusChangeListener { view, focused ->
        val s = if (focused) scale else 1f
        view.animate().scaleX(s).scaleY(s).setDuration(150).start()
    }
}

fun toast(c: Context, text: String) = Toast.makeText(c, text, Toast.LENGTH_SHORT).show()

fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + 0.5f).toInt()

fun isPortrait(c: Context) = c.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/** Columnas de una cuadrícula de tarjetas de [itemDp] de ancho, descontando [marginDp]. */
fun gridColumns(c: Context, itemDp: Int, marginDp: Int): Int =
    ((c.resources.configuration.screenWidthDp - marginDp) / itemDp).coerceAtLeast(1)

/** Mensaje para el usuario a partir de un error. */
fun friendly(e: Throwable): String = when (e) {
    is UnknownHostException, is ConnectException -> "No se pudo conectar con el servidor. Revisa tu conexión."
    is SocketTimeoutException -> "El servidor tardó demasiado en responder."
    is IOException -> "Error de red: ${e.message ?: e.javaClass.simpleName}"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "Error inesperado"
}

private val imageLoader = Executors.newFixedThreadPool(3)
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Carga la primera URL que funcione, en orden, saltando las nulas o vacías, fuera del hilo
 * principal. La vista recuerda la última petición, así una fila reciclada no muestra una imagen
 * vieja.
 */
fun ImageView.loadImage(vararg urls: String?) {
    val list = urls.filterNotNull().filter { it.isNotBlank() }
    setTag(R.id.poster, list)
    setImageDrawable(null)
    if (list.isEmpty()) return
    imageLoader.execute {
        val bmp = list.firstNotNullOfOrNull { url ->
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 15_000
                conn.setRequestProperty("User-Agent", Config.USER_AGENT)
                try {
                    if (conn.responseCode in 200..299) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
                } finally { conn.disconnect() }
            } catch (e: Exception) { null }
        }
        if (bmp != null) mainHandler.post { if (getTag(R.id.poster) === list) setImageBitmap(bmp) }
    }
}

// ---- Texto y tiempo ----

/** Minúsculas, sin acentos y con los espacios colapsados. */
fun normalize(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

/** Segundos → "1 h 45 min" / "45 min"; vacío si no hay duración. */
fun formatDuration(secs: Int): String {
    if (secs <= 0) return ""
    val h = secs / 3600
    val m = (secs % 3600) / 60
    return when {
        h > 0 && m > 0 -> "$h h $m min"
        h > 0 -> "$h h"
        else -> "${m.coerceAtLeast(1)} min"
    }
}

/** Milisegundos → "1:02:03" o "2:03". */
fun formatClock(ms: Long): String {
    val t = ms / 1000
    val h = t / 3600
    val m = (t % 3600) / 60
    val s = t % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%d:%02d", m, s)
}

/** Segundos epoch → "HH:mm" en la hora local. */
fun hourMinute(epochSecs: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSecs * 1000L))

/** "01:45:30", "01:45" (h:mm), "105 min" o "6300" → segundos; 0 si no se entiende. */
fun parseDuration(s: String?): Int {
    val t = s?.trim() ?: return 0
    if (t.contains(':')) {
        val parts = t.split(':').map { it.trim().toIntOrNull() ?: return 0 }
        return parts.fold(0) { acc, n -> acc * 60 + n } * (if (parts.size == 2) 60 else 1)
    }
    if (t.contains("min", true)) return (Regex("\\d+").find(t)?.value?.toIntOrNull() ?: 0) * 60
    return t.toIntOrNull() ?: 0
}

/** Año del primer campo que tenga uno de 4 cifras; si no, el "(2019)" del nombre; si no, 0. */
fun yearOf(fields: Array<String?>, name: String): Int {
    val re = Regex("(19|20)\\d{2}")
    fields.forEach { f -> f?.let { re.find(it) }?.let { return it.value.toInt() } }
    return Regex("\\(((19|20)\\d{2})\\)").find(name)?.groupValues?.get(1)?.toInt() ?: 0
}

fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

/** Texto recortado, o null si está vacío o es "null". */
fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", true) }

// ---- JSON ----

/** Campo como texto; null si falta, es null o está vacío. */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key)?.toString().clean()

/** Primer fondo de "backdrop_path" (array o texto). */
fun JSONObject.backdropOf(): String? = when (val b = opt("backdrop_path")) {
    is JSONArray -> (0 until b.length()).firstNotNullOfOrNull { b.optString(it).clean() }
    is String -> b.clean()
    else -> null
}

/** Valor simple como texto (números y booleanos incluidos); null para null, objetos y arrays. */
fun JsonReader.valueOrNull(): String? = when (peek()) {
    JsonToken.STRING, JsonToken.NUMBER -> nextString()
    JsonToken.BOOLEAN -> nextBoolean().toString()
    JsonToken.NULL -> { nextNull(); null }
    else -> { skipValue(); null }
}
