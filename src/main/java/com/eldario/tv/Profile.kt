/*
 * Profile record; a non-empty pin makes ProfileAdapter show a lock.
 */
package com.eldario.tv

data class Profile(val id: String, val name: String, val avatar: String, val pin: String)
