package com.evdevik.player.tv.data

import java.time.OffsetDateTime

object IsoTime {
    /** ISO-8601 with offset (e.g. 2024-05-01T12:00:00Z) to epoch millis; null when absent or unparsable. */
    fun parseMillis(text: String?): Long? =
        text?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
}
