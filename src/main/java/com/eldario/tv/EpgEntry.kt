/*
 * Holds a titled entry with start and end times as Long values.
 */
package com.eldario.tv

data class EpgEntry(val title: String, val start: Long, val end: Long)
