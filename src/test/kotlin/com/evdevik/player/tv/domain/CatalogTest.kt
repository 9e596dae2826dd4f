package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.Capabilities
import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.data.LibraryItem
import com.evdevik.player.tv.data.MediaDetail
import com.evdevik.player.tv.data.MediaMetadata
import com.evdevik.player.tv.data.Retention
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks Catalog, which turns library items, media details and history entries into display
 * entries and labels: titles, genres, quality, duration, clock, expiry, resume point and text
 * matching. Each assertion pins a rule to concrete numbers, so a change to any threshold shows up
 * here.
 */
class CatalogTest {
    @Test fun buildsEntryTitlesTypeAndPlayability() {
        val item = LibraryItem(
            7, "movie", title = "The.Matrix.1999.mkv", year = 1999, genres = "Action, ,SF",
            localAvailable = true, durationTicks = 81_600L * 10_000_000, width = 1920, height = 800,
            createdAt = "2024-05-01T12:00:00Z", metadata = MediaMetadata("Matrix", "The Matrix"),
        )
        val entry = Catalog.entry(item)
        assertEquals("movie", entry.type)
        assertEquals("Matrix", entry.title)
        assertEquals(listOf("Action", "SF"), entry.genres)
        // durationTicks counts 10 000 000 ticks per second, so 81 600 s is 22.67 h, shown as 22 h
        // 40.
        assertEquals("22 h 40", entry.durationLabel)
        // A frame 1920 wide and 800 high is labelled 1080p, so width counts as well as height.
        assertEquals("1080p", entry.qualityLabel)
        assertEquals(1_714_564_800_000L, entry.addedAtMillis)
        // This local movie is not playable, while the same item with transcoding set is.
        assertFalse(entry.playable)
        assertTrue(Catalog.entry(item.copy(transcoding = true)).playable)
        // When automaticTitle is set, the entry shows the item's own title instead of the metadata
        // title.
        assertEquals("The.Matrix.1999.mkv", Catalog.entry(item.copy(automaticTitle = "Matrix (auto)")).title)
        val series = Catalog.entry(item.copy(itemType = "series", localAvailable = true))
        assertTrue(series.isSeries && series.playable)
        // releaseTitles gives the title and the original title, dropping an original that equals
        // the title once trimmed; the katakana original below is dropped as well.
        assertEquals(listOf("Matrix", "The Matrix"), Catalog.releaseTitles(entry))
        assertEquals(listOf("Matrix"), Catalog.releaseTitles(entry.copy(originalTitle = "Matrix ")))
        assertEquals(listOf("Matrix"), Catalog.releaseTitles(entry.copy(originalTitle = "マトリックス")))

        // A detail takes its title and added time from the fallback entry, but its qualityLabel
        // stays null.
        val detail = Catalog.entry(MediaDetail(7, "movie", localAvailable = true), fallback = entry)
        assertEquals("Matrix", detail.title)
        assertTrue(detail.playable)
        assertNull(detail.qualityLabel)
        assertEquals(entry.addedAtMillis, detail.addedAtMillis)
        // An explicit default Capabilities makes a local movie unplayable, while a detail with no
        // capabilities is playable.
        assertFalse(Catalog.entry(MediaDetail(7, "movie", localAvailable = true, capabilities = Capabilities())).playable)
        // displayTitle trims its input and prefers a non-blank local title to the metadata title.
        assertEquals("", Catalog.displayTitle("  ", null))
        assertEquals("Local", Catalog.displayTitle(" Local ", "Meta"))
    }

    @Test fun labelsQualityDurationAndClock() {
        // 3840 wide is 4K even at 1600 high, 1280 × 536 is 720p, and a null height gives null even
        // when the width is known.
        assertEquals("4K", Catalog.qualityLabel(3840, 1600))
        assertEquals("1080p", Catalog.qualityLabel(null, 1080))
        assertEquals("720p", Catalog.qualityLabel(1280, 536))
        assertEquals("480p", Catalog.qualityLabel(640, 480))
        assertNull(Catalog.qualityLabel(1000, null))
        assertNull(Catalog.qualityLabel(null, null))
        // Durations round to whole minutes: 3570 s is 59.5 min, rounded to 60 and shown as 1 h; 20
        // s rounds to 0 min; NaN and 0 give null.
        assertEquals("1 h", Catalog.formatDuration(3570.0))
        assertEquals("0 min", Catalog.formatDuration(20.0))
        assertEquals("45 min", Catalog.formatDuration(2700.0))
        assertEquals("1 h 05", Catalog.formatDuration(3900.0))
        assertNull(Catalog.formatDuration(Double.NaN))
        assertNull(Catalog.formatDuration(0.0))
        // Fractions of a second are cut: 3725.9 s is 1:02:05. Under an hour the format is m:ss,
        // and negative input shows 0:00.
        assertEquals("1:02:05", Catalog.formatClock(3725.9))
        assertEquals("1:05", Catalog.formatClock(65.0))
        assertEquals("0:00", Catalog.formatClock(-3.0))
    }

    /**
     * The label is null unless the item is local and scheduled with known seconds. Pending, or
     * under 60 s, shows the waiting text; 540 s shows the soon text; 1800 s shows minutes; 11 100
     * s is 3 h 05 min; past a day it shows days and hours.
     */
    @Test fun labelsExpiry() {
        fun label(seconds: Double?, state: String? = "scheduled", local: Boolean = true) =
            Catalog.expiryLabel(local, Retention(state, seconds))
        assertNull(label(9_000.0, "permanent"))
        assertNull(label(9_000.0, local = false))
        assertNull(label(null))
        assertNull(Catalog.expiryLabel(true, null))
        assertEquals("Expiration en attente", label(9_000.0, "pending"))
        assertEquals("Expiration en attente", label(59.0))
        assertEquals("Expire bientôt", label(540.0))
        assertEquals("Expire dans 30 min", label(1_800.0))
        assertEquals("Expire dans 3 h 05 min", label(11_100.0))
        assertEquals("Expire dans 2 j 3 h", label(2 * 86_400.0 + 3 * 3_600.0 + 120))
    }

    @Test fun resumesAndMatches() {
        fun h(position: Double, duration: Double, completed: String? = null) =
            Catalog.resumePosition(HistoryEntry(1, positionSeconds = position, durationSeconds = duration, completedAt = completed))
        // The resume point is null below 30 s and near the end (5350 of 5400 leaves 50 s). A zero
        // duration still resumes, and a completedAt value cancels it.
        assertEquals(600.0, h(600.0, 5_400.0)!!, 0.0)
        assertEquals(600.0, h(600.0, 0.0)!!, 0.0)
        assertNull(h(29.0, 5_400.0))
        assertNull(h(5_350.0, 5_400.0))
        assertNull(h(600.0, 5_400.0, "2024-01-01T00:00:00Z"))
        assertNull(Catalog.resumePosition(null))

        val entry = Catalog.entry(LibraryItem(1, "movie", title = "Amélie", metadata = MediaMetadata(originalTitle = "Le Fabuleux Destin")))
        // Every query word must hit the title or the original title, ignoring case and accents; a
        // query made only of punctuation matches nothing.
        assertTrue(Catalog.matches(entry, "ame"))
        assertTrue(Catalog.matches(entry, "FABULEUX  amélie"))
        assertFalse(Catalog.matches(entry, "amelie matrix"))
        assertFalse(Catalog.matches(entry, " - "))
    }
}
