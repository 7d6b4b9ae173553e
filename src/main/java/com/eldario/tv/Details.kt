/*
 * Holds a title's detail fields; seasons default to an empty list and tmdbId to null when not
 * given.
 */
package com.eldario.tv

data class Details(
    val title: String, val plot: String?, val genre: String?, val year: String?,
    val durationSecs: Int, val rating: Double, val cast: String?, val director: String?,
    val backdrop: String?, val poster: String?, val trailer: String?, val ext: String?,
    val seasons: List<Season> = emptyList(),
    val tmdbId: String? = null,
)
