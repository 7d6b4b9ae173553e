package com.eldario.tv

import android.content.Context
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Builds the ExoPlayer used by the live preview, the full-screen player and
 * the intro. HTTP requests carry [Config.USER_AGENT]; the media source factory
 * picks HLS for `.m3u8` URLs and progressive (MPEG-TS, MP4...) otherwise.
 */
object PlayerFactory {
    fun create(c: Context): ExoPlayer {
        val http = DefaultHttpDataSource.Factory().setUserAgent(Config.USER_AGENT)
        // DefaultDataSource also reads local and android.resource:// URIs (the intro clip).
        val sources = DefaultMediaSourceFactory(DefaultDataSource.Factory(c, http))
        return ExoPlayer.Builder(c).setMediaSourceFactory(sources).build()
    }
}
