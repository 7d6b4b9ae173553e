package com.eldario.tv

/**
 * Entrada del índice de búsqueda.
 *
 * - [norm]: título normalizado.
 * - [words]: ese mismo texto partido en palabras alfanuméricas, calculado bajo demanda.
 */
class Indexed(val item: StreamItem, val norm: String) {
    /**
     * Split only on first use. Any character outside a-z and 0-9, uppercase included, separates
     * words.
     */
    val words: List<String> by lazy {
        norm.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    }
}
