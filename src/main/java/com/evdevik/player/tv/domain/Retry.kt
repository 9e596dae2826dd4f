/*
 * Retries a suspending call after temporary failures, waiting 3, 8, then 20 seconds between tries,
 * so the default delays allow at most four runs.
 */
package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object Retry {
    val DELAYS_MS = listOf(3_000L, 8_000L, 20_000L)

    /**
     * An ApiException is temporary only for the unavailable code or a 502 or 504 status; any other
     * error counts only if it is an IOException.
     */
    fun isTemporary(error: Throwable): Boolean {
        if (error is ApiException) {
            return error.code == "c411_unavailable" ||
                error.status == 502 ||
                error.status == 504
        }
        return error is IOException
    }

    suspend fun <T> withRetry(
        onWait: (nextAttempt: Int, maxAttempts: Int, waitMillis: Long) -> Unit = { _, _, _ -> },
        delays: List<Long> = DELAYS_MS,
        run: suspend () -> T,
    ): T {
        var attempt = 0
        while (true) {
            try {
                return run()
            } catch (error: Exception) {
                if (error is CancellationException ||
                    attempt >= delays.size ||
                    !isTemporary(error)
                ) {
                    throw error
                }
                // The first run is attempt 1, so after the first failure this reports attempt 2 of
                // 4.
                onWait(attempt + 2, delays.size + 1, delays[attempt])
                delay(delays[attempt])
                attempt += 1
            }
        }
    }
}
