/*
 * Maps player positions to title positions for a playback session. An "event" timeline starts at
 * the session's start offset and has no initial seek. Other timelines start at zero and seek to
 * any requested start above half a second.
 */
package com.evdevik.player.tv.player

import com.evdevik.player.tv.data.PlaybackSessionResponse

class PlaybackTimeline(session: PlaybackSessionResponse) {
    val event = session.timeline == "event"
    val offsetSeconds = if (event) session.startSeconds else 0.0
    val durationSeconds = session.durationSeconds?.takeIf { it > 0.0 }
    val initialSeekMs = if (event) {
        null
    } else {
        session.requestedStartSeconds
            ?.takeIf { it > 0.5 }
            ?.let { (it * 1_000.0).toLong() }
    }

    fun titleSeconds(mediaPositionMs: Long): Double =
        offsetSeconds + mediaPositionMs / 1_000.0

    /** reachableEndMs is the end currently reachable, not the source duration. */
    fun mediaPositionMs(titleSeconds: Double, reachableEndMs: Long): Long? {
        val bounded = durationSeconds?.let {
            titleSeconds.coerceIn(0.0, it)
        } ?: titleSeconds.coerceAtLeast(0.0)
        val local = ((bounded - offsetSeconds) * 1_000.0).toLong()
        return when {
            !event -> local.coerceAtLeast(0L)
            // In event mode, a position before the offset or within half a second of the reachable
            // end yields null. For example, offset 600 s and title 590 s give -10000 ms, so the
            // result is null.
            local in 0..(reachableEndMs - 500L) -> local
            else -> null
        }
    }
}
