/*
 * Builds display-ready Entry values from library listings and detail responses, and provides the
 * formatting, resume and search helpers around them. Both entry builders resolve titles through
 * displayTitle and derive labels through formatDuration, qualityLabel and expiryLabel. The detail
 * builder also fills any blank field from an optional earlier Entry. The object holds no state,
 * and the `now` parameters let callers pin the clock used for expiry labels.
 */
package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.data.IsoTime
import com.evdevik.player.tv.data.LibraryItem
import com.evdevik.player.tv.data.MediaDetail
import com.evdevik.player.tv.data.Retention
import java.text.Normalizer
import java.util.Locale
import kotlin.math.roundToInt

object Catalog {
    fun entry(
        item: LibraryItem,
        now: Long = System.currentTimeMillis(),
    ): Entry {
        // Durations are given in ticks of 100 ns.
        val duration = item.durationTicks?.let { ticks -> ticks / 10_000_000.0 }
        val automaticTitle = item.automaticTitle
        // The trimmed stored title is kept only when both it and the automatic title are
        // non-blank; otherwise displayTitle chooses between the local and metadata titles.
        val title = if (automaticTitle.isNullOrBlank() || item.title.isNullOrBlank()) {
            displayTitle(item.title, item.metadata?.title)
        } else item.title.trim()
        return Entry(
            id = item.id,
            type = if (item.itemType == "series") "series" else "movie",
            title = title,
            automaticTitle = displayTitle(automaticTitle ?: item.title, item.metadata?.title),
            originalTitle = item.metadata?.originalTitle,
            year = item.year,
            overview = item.overview?.trim().orEmpty(),
            genres = item.genres?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
            posterPath = item.images.poster,
            backdropPath = item.images.backdrop,
            durationLabel = formatDuration(duration ?: item.metadata?.runtimeMinutes?.times(60.0)),
            qualityLabel = qualityLabel(item.width, item.height),
            localAvailable = item.localAvailable,
            playable = item.localAvailable && (item.itemType == "series" ||
                item.directPlay || item.transcoding),
            addedAtMillis = IsoTime.parseMillis(item.createdAt),
            expiryLabel = expiryLabel(item.localAvailable, item.retention, now),
        )
    }

    /**
     * Rebuilds an Entry from a detail response, taking each missing or empty value from `fallback`
     * when one is given.
     */
    fun entry(
        detail: MediaDetail,
        fallback: Entry? = null,
        now: Long = System.currentTimeMillis(),
    ): Entry {
        // Tick durations are trusted only for movies and episodes; for series and other types,
        // only the metadata runtime is used.
        val hydratesCurrentMedia = detail.itemType == "movie" || detail.itemType == "episode"
        val metadataDuration = detail.metadata?.runtimeMinutes?.times(60.0)
        val duration = if (hydratesCurrentMedia) {
            detail.durationTicks?.let { ticks -> ticks / 10_000_000.0 } ?: metadataDuration
        } else metadataDuration
        val detailAutomaticTitle = detail.automaticTitle
        val title = if (detailAutomaticTitle.isNullOrBlank() || detail.title.isNullOrBlank()) {
            displayTitle(detail.title, detail.metadata?.title)
        } else detail.title.trim()
        return Entry(
            id = detail.id,
            type = if (detail.itemType == "series") "series" else "movie",
            title = title.ifEmpty { fallback?.title.orEmpty() },
            automaticTitle = displayTitle(detail.automaticTitle ?: detail.title, detail.metadata?.title)
                .ifEmpty { fallback?.automaticTitle.orEmpty() },
            originalTitle = detail.metadata?.originalTitle ?: fallback?.originalTitle,
            year = detail.year ?: fallback?.year,
            overview = detail.overview?.trim().orEmpty().ifEmpty {
                fallback?.overview.orEmpty()
            },
            genres = detail.genres.map { it.trim() }.filter { it.isNotEmpty() }
                .ifEmpty { fallback?.genres ?: emptyList() },
            posterPath = detail.images.poster ?: fallback?.posterPath,
            backdropPath = detail.images.backdrop ?: fallback?.backdropPath,
            durationLabel = formatDuration(duration) ?: fallback?.durationLabel,
            qualityLabel = if (detail.localAvailable) {
                qualityLabel(detail.quality?.width, detail.quality?.height)
            } else null,
            localAvailable = detail.localAvailable,
            // Missing capabilities are treated as playable.
            playable = detail.localAvailable && (
                detail.itemType == "series" ||
                    (detail.capabilities?.let { it.directPlay || it.transcoding } ?: true)
            ),
            addedAtMillis = fallback?.addedAtMillis,
            expiryLabel = expiryLabel(detail.localAvailable, detail.retention, now),
        )
    }

    /**
     * The local title wins unless it is empty or looks like a file name containing '.' or '_'. For
     * example, "The.Matrix.1999" yields the metadata title. If the metadata title is blank, the
     * trimmed local title is returned.
     */
    fun displayTitle(localTitle: String?, metadataTitle: String?): String {
        val raw = localTitle?.trim().orEmpty()
        if (metadataTitle.isNullOrBlank()) return raw.ifEmpty { metadataTitle.orEmpty() }
        if (raw.isEmpty() || raw.contains('.') || raw.contains('_')) return metadataTitle
        return raw
    }

    /**
     * The original title is offered only when every character is printable ASCII. Blanks and
     * duplicates are dropped after trimming, so "Heat" and "Heat" give a single candidate.
     */
    fun releaseTitles(entry: Entry): List<String> {
        val candidates = listOf(
            entry.automaticTitle.ifBlank { entry.title },
            entry.originalTitle?.takeIf { title ->
                title.all { it.code in 0x20..0x7e }
            },
        )
        return candidates.filterNotNull()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }

    fun qualityLabel(width: Int?, height: Int?): String? {
        val actualWidth = width ?: 0
        val actualHeight = height ?: 0
        if (actualWidth == 0 && actualHeight == 0) return null
        // Either dimension is enough to reach a tier. For example, 1920x800 gives "1080p" and
        // 640x480 gives "480p", while a small width with no height gives null.
        return when {
            actualWidth >= 3_200 || actualHeight >= 2_000 -> "4K"
            actualWidth >= 1_800 || actualHeight >= 1_000 -> "1080p"
            actualWidth >= 1_200 || actualHeight >= 700 -> "720p"
            actualHeight > 0 -> "${actualHeight}p"
            else -> null
        }
    }

    fun formatDuration(seconds: Double?): String? {
        if (seconds == null || !seconds.isFinite() || seconds <= 0) return null
        // Rounds to the nearest minute, so 5430 s gives 91 min, which becomes "1 h 31", and 2700 s
        // gives "45 min". Inputs under 30 s give "0 min".
        val totalMinutes = (seconds / 60.0).roundToInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours <= 0 -> "$totalMinutes min"
            minutes == 0 -> "$hours h"
            else -> "$hours h ${minutes.toString().padStart(2, '0')}"
        }
    }

    fun formatClock(seconds: Double): String {
        if (!seconds.isFinite() || seconds < 0) return "0:00"
        // Fractions are truncated, so 3725.9 gives "1:02:05" and 65 gives "1:05".
        val total = seconds.toLong()
        val hours = total / 3_600
        val minutes = (total % 3_600) / 60
        val remainingSeconds = total % 60
        return if (hours > 0) {
            "$hours:${minutes.toString().padStart(2, '0')}:" +
                remainingSeconds.toString().padStart(2, '0')
        } else {
            "$minutes:${remainingSeconds.toString().padStart(2, '0')}"
        }
    }

    fun expiryLabel(
        localAvailable: Boolean,
        retention: Retention?,
        now: Long = System.currentTimeMillis(),
    ): String? {
        val seconds = retention?.secondsLeft
        // No label is shown for media that is not local, for permanent retention, or for unknown
        // or non-finite remaining time.
        if (!localAvailable || retention == null ||
            retention.state == "permanent" || seconds == null ||
            !seconds.isFinite()
        ) return null
        // Truncated to whole minutes, so 59 s left counts as 0 and shows the pending message.
        val minutes = (seconds / 60.0).toLong()
        if (retention.state == "pending" || minutes <= 0) {
            return "Expiration en attente"
        }
        // For example, 125 min gives "2 h 05 min" and 1500 min gives "1 j 1 h".
        return when {
            minutes < 10 -> "Expire bientôt"
            minutes < 60 -> "Expire dans $minutes min"
            minutes < 24 * 60 ->
                "Expire dans ${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')} min"
            else -> "Expire dans ${minutes / 1_440} j ${(minutes % 1_440) / 60} h"
        }
    }

    /**
     * Returns null for completed entries, for positions under 30 s, and for positions within the
     * last 60 s of a known duration. With a duration of 3600, position 3550 gives null and 3500 is
     * returned. A duration of 0 or less skips the end check.
     */
    fun resumePosition(entry: HistoryEntry?): Double? {
        if (entry == null || entry.completedAt != null) return null
        val position = entry.positionSeconds
        val duration = entry.durationSeconds
        if (position < 30) return null
        if (duration > 0 && position > duration - 60) return null
        return position
    }

    /**
     * Decomposes accents and strips the combining marks, lowercases, then collapses each run of
     * other characters to one space, so "Amélie: Part_2" becomes "amelie part 2". Non-Latin
     * letters are removed entirely.
     */
    fun normalize(value: String): String = Normalizer.normalize(
        value,
        Normalizer.Form.NFKD,
    ).replace(Regex("[\\u0300-\\u036f]"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    /**
     * Each query term must occur as a substring of the joined normalized titles, so "amel" matches
     * "Amélie". A query that normalizes to nothing matches no entry.
     */
    fun matches(entry: Entry, query: String): Boolean {
        val terms = normalize(query).split(' ').filter(String::isNotEmpty)
        if (terms.isEmpty()) return false
        val haystack = normalize(listOfNotNull(
            entry.title,
            entry.automaticTitle,
            entry.originalTitle,
        ).joinToString(" "))
        return terms.all { term -> term in haystack }
    }
}
