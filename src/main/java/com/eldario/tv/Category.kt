package com.eldario.tv

/** Categoría del panel (o una especial de la app, con id propio). */
data class Category(val id: String, val name: String)
