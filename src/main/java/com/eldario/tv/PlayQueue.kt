package com.eldario.tv

/**
 * In-memory play queue of items.
 */
object PlayQueue {
    /**
     * Starts empty. Being a read-only List, it changes only by assigning a new list.
     */
    var items: List<QueueItem> = emptyList()
}
