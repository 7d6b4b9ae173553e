package com.eldario.tv

/** Película, serie o canal de un listado del panel. [image] es la URL del afiche o logo. */
data class StreamItem(
    val id: String, val name: String, val image: String?, val ext: String?,
    val rating: Double, val added: Long, val year: Int = 0,
)
