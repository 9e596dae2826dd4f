/*
 * Keeps refresh tokens keyed by origin; write may fail with IOException.
 */
package com.evdevik.player.tv.data

import java.io.IOException

interface TokenVault {
    fun read(origin: String): String?

    @Throws(IOException::class)
    fun write(origin: String, refreshToken: String)

    fun clear()
}
