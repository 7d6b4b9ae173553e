/*
 * Tests YouTube id extraction, subtitled-versus-Latino detection from titles, and word-start
 * search ranking over normalized names, using fixed inputs.
 */
package com.eldario.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextRulesTest {
    @Test fun youtubeIdsAndLanguageVersion() {
        val id = "dQw4w9WgXcQ"
        listOf("https://www.youtube.com/watch?v=$id&t=4", "https://youtu.be/$id", "https://youtube.com/embed/$id?x=1", " $id ")
            .forEach { assertEquals(it, id, Trailers.youtubeId(it)) }
        // An id one character short, a plain word or another site's link all give null.
        listOf(null, "", "tráiler", "dQw4w9WgXc", "https://example.test/video").forEach { assertEquals(null, Trailers.youtubeId(it)) }
        val lang = listOf("Película (SUB)", "Película Subtitulada", "Película VOSE", "Película Dual Sub", "Película [Latino]", "Subterráneo", "Película")
            .map { Trailers.detect(it) }
        // Subterráneo lands with the unmarked titles as LATINO, so "sub" only counts as a separate
        // word.
        assertEquals(List(4) { Trailers.Lang.SUB } + List(3) { Trailers.Lang.LATINO }, lang)
    }

    @Test fun searchMatchesWordStartsAndRanksWholeQueryFirst() {
        val names = listOf("Bravo río", "Río Bravo: la leyenda completa", "Patrio bravo", "Bravísimo", "El río bravo")
        val index = names.mapIndexed { i, n -> Indexed(StreamItem("$i", n, null, null, 0.0, 0), normalize(n)) }
        val found = { q: String, limit: Int -> SearchIndex.search(index, q, limit).map { it.name } }
        // Case and accents are ignored and each query word must start a word, so "Patrio bravo"
        // and "Bravísimo" drop out; names with the words in query order come before "Bravo río".
        assertEquals(listOf("Río Bravo: la leyenda completa", "El río bravo", "Bravo río"), found("RIO brá", 10))
        assertEquals(listOf("Río Bravo: la leyenda completa"), found("rio bra", 1))
        assertEquals(emptyList<String>(), found("  ", 10))
    }
}
