/*
 * Checks the retry helper in two ways. First, which failures count as temporary. Second, how
 * withRetry reruns a block after a temporary failure, reports each wait through its callback and,
 * when it gives up, rethrows the same exception it caught.
 */
package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RetryTest {
    @Test fun classifiesTemporaryErrors() {
        assertTrue(Retry.isTemporary(ApiException(503, "c411_unavailable")))
        assertTrue(Retry.isTemporary(ApiException(502, null)))
        assertTrue(Retry.isTemporary(ApiException(504, "x")))
        // A 500 is not temporary, though 502, 503 and 504 are, whatever their message.
        assertFalse(Retry.isTemporary(ApiException(500, null)))
        assertTrue(Retry.isTemporary(IOException("reset")))
        assertFalse(Retry.isTemporary(IllegalStateException()))
    }

    @Test fun retriesTemporaryErrorsUpToTheLastDelay() = runTest {
        val waits = mutableListOf<Triple<Int, Int, Long>>()
        var calls = 0
        val value = Retry.withRetry({ n, max, ms -> waits += Triple(n, max, ms) }) {
            if (++calls < 3) throw IOException("down") else "ok"
        }
        assertEquals("ok", value)
        // Two failures then success yields exactly two waits: before attempt 2 of 4 it waits 3 s,
        // and before attempt 3 it waits 8 s.
        assertEquals(listOf(Triple(2, 4, 3_000L), Triple(3, 4, 8_000L)), waits)

        suspend fun failing(error: Exception, delays: List<Long> = Retry.DELAYS_MS): Int {
            var attempts = 0
            try {
                Retry.withRetry(delays = delays) { attempts++; throw error }
            } catch (thrown: Exception) {
                assertEquals(error, thrown)
            }
            return attempts
        }
        // With the default delays a temporary error is tried four times before it is rethrown.
        assertEquals(4, failing(ApiException(502, null)))
        // With no delays there is a single attempt, even for a temporary error.
        assertEquals(1, failing(ApiException(502, null), emptyList()))
        // A 404 is not retried; it fails on the first attempt.
        assertEquals(1, failing(ApiException(404, "not_found")))
        // Cancellation passes straight through after one attempt.
        assertEquals(1, failing(CancellationException("gone")))
    }
}
