/*
 * Holds one account's expiry as a Long that may be null.
 */
package com.eldario.tv

data class Account(val expiry: Long?)
