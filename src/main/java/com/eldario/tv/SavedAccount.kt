/*
 * Holds a saved account's id, user, pass and an optional, nullable server.
 */
package com.eldario.tv

data class SavedAccount(val id: String, val user: String, val pass: String, val server: String?)
