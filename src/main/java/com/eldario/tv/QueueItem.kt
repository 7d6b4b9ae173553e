package com.eldario.tv

/**
 * A playable queue item. Keeps the original [StreamItem] when available and
 * the [seriesId]/[episodeId] it belongs to.
 */
data class QueueItem(
    val title: String,
    val url: String,
    val key: String? = null,
    val recent: StreamItem? = null,
    val seriesId: String? = null,
    val episodeId: String? = null,
)
