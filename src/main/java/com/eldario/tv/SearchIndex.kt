package com.eldario.tv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Índices de búsqueda en memoria: uno por cuenta ([XtreamApi.cacheId]) y tipo, armados con el
 * catálogo completo y normalizados con [normalize].
 */
object SearchIndex {

    private val indexes = ConcurrentHashMap<String, List<Indexed>>()
    /** Una sola construcción a la vez: quien llega mientras otra corre espera y usa su resultado. */
    private val lock = Mutex()
    private val SPLIT = Regex("[^a-z0-9]+")   // el mismo corte que Indexed.words

    private fun key(api: XtreamApi, type: ContentType) = "${api.cacheId}${type.name}"

    /** El índice ya armado, o null (no lo arma). */
    fun cached(api: XtreamApi, type: ContentType): List<Indexed>? = indexes[key(api, type)]

    /**
     * Devuelve el índice, armándolo la primera vez. La normalización corre fuera del hilo
     * principal por tandas; entre tanda y tanda se avisa progress(hechos, total) en el contexto
     * de quien llama (el hilo principal desde la actividad).
     */
    suspend fun get(api: XtreamApi, type: ContentType, progress: (Int, Int) -> Unit = { _, _ -> }): List<Indexed> =
        cached(api, type) ?: lock.withLock {
            cached(api, type) ?: run {
                val items = api.items(type, null)
                val out = ArrayList<Indexed>(items.size)
                for (chunk in items.chunked(2000)) {
                    out += withContext(Dispatchers.Default) { chunk.map { Indexed(it, normalize(it.name)) } }
                    progress(out.size, items.size)
                }
                out.also { indexes[key(api, type)] = it }
            }
        }

    /**
     * Títulos que tienen todas las palabras de la consulta (cada una puede ser el comienzo de una
     * palabra del título), sin acentos ni mayúsculas. Orden: la consulta entera al comienzo del
     * título, luego en otra parte, luego el resto; a igualdad, el título más corto.
     */
    fun search(index: List<Indexed>, query: String, limit: Int): List<StreamItem> {
        val words = normalize(query).split(SPLIT).filter { it.isNotEmpty() }
        if (words.isEmpty() || limit <= 0) return emptyList()
        val whole = words.joinToString(" ")
        return index.asSequence()
            .filter { e -> words.all { w -> e.words.any { it.startsWith(w) } } }
            .map { e ->
                val title = e.words.joinToString(" ")
                val rank = when {
                    title.startsWith(whole) -> 0
                    title.contains(" $whole") -> 1
                    else -> 2
                }
                Triple(e, rank, title.length)
            }
            .sortedWith(compareBy({ it.second }, { it.third }))
            .take(limit)
            .map { it.first.item }
            .toList()
    }
}
