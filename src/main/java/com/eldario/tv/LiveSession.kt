package com.eldario.tv

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Estado compartido de la TV en vivo: reproductor, su listener, categoría elegida y lista de
 * vista previa.
 */
internal object LiveSession {
    var player: ExoPlayer? = null
    var listener: Player.Listener? = null
    var sports: Boolean = false
    var categoryId: String? = null
    var previewList: List<StreamItem> = emptyList()
    /**
     * Starts at -1, matching the empty previewList.
     */
    var previewIndex: Int = -1
    var collapsed: Boolean = false
    /**
     * The player is released before its reference is dropped, and its listener is cleared along
     * with it.
     */
    fun releasePlayer() { player?.release(); player = null; listener = null }
}
