package com.evdevik.player.tv.player

import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.ProgressEvent
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Turns a stream of playback-position samples into progress events for the server.
 *
 * Reports are throttled to roughly one per [intervalMs], and an explicit [flush] bypasses
 * the throttle so the final position is not lost. Each report carries the next value of a
 * per-session counter that only ever grows, together with a fresh event id.
 *
 * Failures never propagate: a report that cannot be sent is simply dropped, and the next
 * one will say the same thing. The one exception is a 404, which means the server no
 * longer knows this session: the session is abandoned and later reports stop cleanly.
 */
class ProgressReporter(
    private val send: suspend (ProgressEvent) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newEventId: () -> String = { UUID.randomUUID().toString() },
    private val intervalMs: Long = 15_000L,
) {
    private val mutex = Mutex()

    // Session and throttle state is guarded by `this` (the instance monitor): `attach` and
    // `detach` may run on another thread than `report`. `report` snapshots what it needs
    // inside a single synchronized block, then suspends on the network outside of it.
    private var mediaId = 0L
    private var sessionKey: String? = null
    private var durationSeconds = 0.0
    private var sequence = 0L
    // Half of Long.MIN_VALUE keeps `now - lastSentAt` from overflowing, so the first tick after
    // attach always reports.
    private var lastSentAt = Long.MIN_VALUE / 2
    // Starting at -1.0 means a first flush at position 0 or later never counts as unchanged.
    private var lastSentPosition = -1.0

    /**
     * Binds the reporter to a playback session. Nothing is reported before this; the
     * sequence counter restarts for every session.
     */
    @Synchronized
    fun attach(mediaId: Long, sessionKey: String, durationSeconds: Double?) {
        this.mediaId = mediaId
        this.sessionKey = sessionKey
        // An unknown duration is stored as 0.0, which blocks every report for this session.
        this.durationSeconds = durationSeconds ?: 0.0
        sequence = 0L
        lastSentAt = Long.MIN_VALUE / 2
        lastSentPosition = -1.0
    }

    /** Called while a view is being torn down; a late report must not be sent under it. */
    @Synchronized
    fun detach() {
        sessionKey = null
    }

    /** Called on every playback tick; reports only when [intervalMs] has elapsed. */
    suspend fun tick(positionSeconds: Double) {
        val now = clock()
        if (now - lastSentAt >= intervalMs) report(positionSeconds)
    }

    /** Reports immediately unless the last report had nearly the same position and is recent. */
    suspend fun flush(positionSeconds: Double) {
        val unchanged = abs(positionSeconds - lastSentPosition) < 1.0
        // Example: if 42.0 was sent three seconds ago, a flush at 42.6 is skipped and a flush at
        // 44.0 is sent.
        if (unchanged && clock() - lastSentAt < 5_000L) return
        report(positionSeconds)
    }

    private suspend fun report(positionSeconds: Double): Unit = mutex.withLock {
        // The mutex keeps reports ordered. Snapshot everything the call needs in one go:
        // after the snapshot, `detach` only drops the remaining reports, and the event
        // still carries the session it was committed to.
        val event = synchronized(this) {
            val key = sessionKey ?: return
            // These checks return before the counter moves, so skipped samples leave no gaps in
            // the sequence.
            if (durationSeconds <= 0 || !positionSeconds.isFinite()) return
            sequence += 1
            // The throttle clock advances before sending, so a failed send still holds off the
            // next tick for intervalMs.
            lastSentAt = clock()
            lastSentPosition = positionSeconds
            // Example: a position of 130.4 with a duration of 120.0 is sent as 120.0.
            ProgressEvent(
                mediaId = mediaId,
                playbackSession = key,
                sequence = sequence,
                eventId = newEventId(),
                positionSeconds = positionSeconds.coerceIn(0.0, durationSeconds),
                durationSeconds = durationSeconds,
            )
        }
        try {
            send(event)
        } catch (e: ApiException) {
            // The session is gone on the server: keeping it would leave every later report
            // failing the same way, so stop reporting under it.
            if (e.status == 404) {
                synchronized(this) {
                    // Clear the session only if it is still the one that failed. `attach` may have
                    // bound a new session during the send.
                    if (sessionKey == event.playbackSession) sessionKey = null
                }
            }
        } catch (_: IOException) {
            // Dropped: the next tick reports a newer position anyway.
        }
    }
}
