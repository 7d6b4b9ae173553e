/*
 * Holds one episode's fields; plot and image may be null.
 */
package com.eldario.tv

data class Episode(
    val id: String, val title: String, val ext: String, val number: Int,
    val plot: String?, val image: String?, val durationSecs: Int,
)
