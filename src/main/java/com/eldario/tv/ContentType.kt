/*
 * Lists the three content kinds: live channels, movies and series.
 */
package com.eldario.tv

enum class ContentType { LIVE, MOVIES, SERIES }
