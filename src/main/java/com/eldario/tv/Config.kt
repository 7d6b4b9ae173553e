/*
 * Holds app-wide constants: user agent, live stream format, server addresses, remote config URL
 * and TMDB key.
 */
package com.eldario.tv

object Config {
    const val USER_AGENT = "SampleTV/1.0"
    const val LIVE_FORMAT = "ts"

    val SERVER_URLS = listOf("https://media-server.example:8443")

    const val REMOTE_CONFIG_URL = "https://app-config.example/app/config.json"

    const val TMDB_API_KEY = ""
}
