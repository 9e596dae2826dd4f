package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.data.IsoTime

/** Pure Home-screen model building. Takes plain data. */
object HomeRows {
    fun build(
        library: List<Entry>,
        favoriteIds: List<Long>,
        history: List<HistoryEntry>,
    ): List<HomeRow> {
        val byId = library.associateBy { it.id }
        val rows = mutableListOf<HomeRow>()

        // Reprendre la lecture — most-recent playable unfinished items.
        // Progress overlays only apply to non-episode cards.
        val resume = resumeItems(library, history)
        // Only non-episode cards get a progress overlay, keyed by the saved id.
        val progress = resume.filter { it.episodeLabel == null }.associate { it.mediaId to it.progress }
        if (resume.isNotEmpty()) {
            rows.add(
                HomeRow(
                    key = "resume", title = "Reprendre la lecture",
                    entries = resume.map { it.entry },
                    progress = progress,
                    subtitle = "Là où vous vous étiez arrêté.",
                    resume = resume,
                )
            )
        }

        fun row(key: String, title: String, items: List<Entry>) {
            // Every row shares the resume progress map, so a card shows its bar in any row.
            if (items.isNotEmpty()) rows.add(HomeRow(key, title, items, progress))
        }

        // Keeps the first occurrence of each id. Ids not in the library are dropped.
        row("favorites", "Ma liste", favoriteIds.distinct().mapNotNull { byId[it] })
        // Entries without an add time are left out. Keeps the 12 newest.
        row("recent", "Ajouts récents", library.filter { it.addedAtMillis != null }
            .sortedByDescending { it.addedAtMillis }.take(12))
        row("movies", "Films", library.filter { !it.isSeries })
        row("series", "Séries", library.filter { it.isSeries })
        return rows
    }

    /** Most-recent playable unfinished items. Returns enough data for both the Home
     *  continue-watching arrays and the list fallback. */
    fun resumeItems(
        library: List<Entry>,
        history: List<HistoryEntry>,
    ): List<ResumeItem> {
        val byId = library.associateBy { it.id }
        val items = mutableListOf<ResumeItem>()
        val seen = mutableSetOf<Long>()
        // Newest save first, so the first usable save per id wins. Unparsable timestamps count as
        // 0 and sort last.
        for (h in history.sortedByDescending { IsoTime.parseMillis(it.updatedAt) ?: 0L }) {
            val p = Catalog.resumePosition(h) ?: continue
            // Saves are keyed by the exact card id being played. The series id is
            // only a fallback when that id is not in the library.
            if (h.mediaItemId in seen) continue
            val directItem = byId[h.mediaItemId]
            val legacySeries = if (directItem == null) h.seriesId?.let { byId[it] } else null
            if (directItem == null && legacySeries == null) continue
            val entry = directItem ?: legacySeries!!
            if (!entry.localAvailable) continue
            seen.add(h.mediaItemId)
            // Only a save resolved through its series id becomes an episode card. A direct card
            // hit never gets an episode label.
            val isEpisode = legacySeries != null &&
                (h.itemType == "episode" || h.seasonNumber != null || h.episodeNumber != null)
            items.add(
                ResumeItem(
                    mediaId = h.mediaItemId,
                    entry = entry,
                    episodeLabel = if (isEpisode) episodeCode(h.seasonNumber, h.episodeNumber) else null,
                    position = p,
                    duration = h.durationSeconds,
                    progress = if (h.durationSeconds > 0) {
                        (p / h.durationSeconds).toFloat().coerceIn(0f, 1f)
                    } else 0f,
                )
            )
            // Caps the row at 12 cards. Skipped saves do not count toward it.
            if (items.size == 12) break
        }
        return items
    }

    /** Carousel source: the pinned entries, else the single hero fallback. */
    fun heroEntries(library: List<Entry>, featuredIds: List<Long>): List<Entry> {
        val byId = library.associateBy { it.id }
        val pinned = featuredIds.distinct().mapNotNull(byId::get)
        // With no pinned entry, the hero ignores featured ids. An empty library gives an empty
        // list.
        return if (pinned.isNotEmpty()) pinned else listOf(hero(library, emptyList()))
            .filterNotNull()
    }

    /** First featured id whose entry exists and has a backdrop, else the newest
     *  local item with a backdrop, else the first library entry. */
    fun hero(library: List<Entry>, featuredIds: List<Long>): Entry? {
        val byId = library.associateBy { it.id }
        for (id in featuredIds) {
            byId[id]?.takeIf { it.backdropPath != null }?.let { return it }
        }
        return library.filter { it.localAvailable && it.backdropPath != null }
            .maxByOrNull { it.addedAtMillis ?: 0L }
            ?: library.firstOrNull()
    }

    /**
     * For example, (2, 5) gives "S02E05" and (null, 5) gives "S?E05".
     */
    fun episodeCode(season: Int?, episode: Int?) =
        "S${season?.toString()?.padStart(2, '0') ?: "?"}E${episode?.toString()?.padStart(2, '0') ?: "?"}"

    /** "Encore 47 min" / "Encore 1 h 20". Null when there is nothing meaningful. */
    fun remainingLabel(position: Double, duration: Double): String? {
        if (duration <= 0.0 || position <= 0.0) return null
        // For example, 5400 s duration at 600 s gives 80 min, "Encore 1 h 20". Under 30 s left
        // rounds to 0.
        val minutes = Math.round((duration - position).coerceAtLeast(0.0) / 60.0).toInt()
        if (minutes < 1) return "Presque terminé"
        return if (minutes < 60) "Encore $minutes min"
        else "Encore ${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
    }
}
