/*
 * Pairs a season number, stored as a String, with its list of episodes.
 */
package com.eldario.tv

data class Season(val number: String, val episodes: List<Episode>)
