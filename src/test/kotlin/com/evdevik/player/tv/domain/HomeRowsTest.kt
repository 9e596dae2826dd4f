package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.HistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks HomeRows, which builds the home-screen rows, resume cards and hero pick from library
 * entries, favorite ids and history. Helper e sets both of Entry's local flags from one argument.
 * Helper h makes history for a 1200 s item, watched 600 s by default, so progress is 0.5.
 */
class HomeRowsTest {
    private fun e(id: Long, type: String = "movie", local: Boolean = true, backdrop: String? = null, added: Long? = null) = Entry(
        id, type, "T$id", "T$id", null, null, "", emptyList(), null, backdrop, null, null, local, local, added, null,
    )

    private fun h(id: Long, at: String, position: Double = 600.0, series: Long? = null, season: Int? = null, episode: Int? = null) =
        HistoryEntry(id, series, null, season, episode, position, 1_200.0, null, at)

    @Test fun buildsRowsInOrder() {
        val library = listOf(e(1, added = 10), e(2, "series", added = 30), e(3), e(4, "series", added = 20))
        // Favorites 3, 9, 3, 1: the duplicate and the id that is not in the library drop out,
        // leaving 3 then 1 in favorite order.
        val rows = HomeRows.build(library, listOf(3, 9, 3, 1), listOf(h(1, "2024-05-01T10:00:00Z")))
        assertEquals(listOf("resume", "favorites", "recent", "movies", "series"), rows.map { it.key })
        val resume = rows[0]
        assertEquals("Reprendre la lecture", resume.title)
        assertEquals("Là où vous vous étiez arrêté.", resume.subtitle)
        assertTrue(resume.landscape)
        assertEquals(mapOf(1L to 0.5f), resume.progress)
        assertEquals(listOf(3L, 1L), rows[1].entries.map { it.id })
        // The recent row is newest first by added time; entry 3, with no added time, is left out.
        assertEquals(listOf(2L, 4L, 1L), rows[2].entries.map { it.id })
        assertEquals(listOf(1L, 3L), rows[3].entries.map { it.id })
        assertEquals(rows[0].progress, rows[4].progress)
        assertFalse(rows[4].landscape)
        // Rows with no entries are left out; here no history, favorites, added times or series
        // leave only the movies row.
        assertEquals(listOf("movies"), HomeRows.build(listOf(e(5)), emptyList(), emptyList()).map { it.key })
    }

    @Test fun buildsResumeCards() {
        val library = listOf(e(1), e(2, local = false), e(10, "series"))
        val items = HomeRows.resumeItems(library, listOf(
            h(1, "2024-05-01T10:00:00Z", position = 300.0),
            h(1, "2024-05-02T10:00:00Z"),
            h(2, "2024-05-03T10:00:00Z"),
            h(55, "2024-05-04T10:00:00Z", series = 10, season = 2, episode = 5),
            h(56, "2024-05-05T10:00:00Z", position = 10.0, series = 10, season = 2, episode = 6),
            h(77, "2024-05-06T10:00:00Z", series = 99, season = 1, episode = 1),
        ))
        // Cards are newest first, one per media, and item 2 is dropped because it is not local.
        // Episode 55 maps to series 10 as S02E05. Episode 56 at 10 s is too early to resume, and
        // series 99 is not in the library.
        assertEquals(listOf(55L, 1L), items.map { it.mediaId })
        assertEquals("S02E05", items[0].episodeLabel)
        assertEquals(10L, items[0].entry.id)
        assertNull(items[1].episodeLabel)
        assertEquals(600.0, items[1].position, 0.0)
        assertEquals(0.5f, items[1].progress)
        val many = (1L..15L).map { h(it, "2024-05-01T10:00:${(10 + it)}Z") }
        // Fifteen resumable items give only 12 cards.
        assertEquals(12, HomeRows.resumeItems((1L..15L).map { e(it) }, many).size)
        assertEquals("S?E05", HomeRows.episodeCode(null, 5))
        // 4800 s left shows as 1 h 20, 2820 s left as 47 min, 20 s left as almost finished, and
        // position 0 gives null.
        assertEquals("Encore 1 h 20", HomeRows.remainingLabel(600.0, 5_400.0))
        assertEquals("Encore 47 min", HomeRows.remainingLabel(180.0, 3_000.0))
        assertEquals("Presque terminé", HomeRows.remainingLabel(5_380.0, 5_400.0))
        assertNull(HomeRows.remainingLabel(0.0, 5_400.0))
    }

    @Test fun picksHero() {
        val library = listOf(e(1, backdrop = "/b1", added = 5), e(2, backdrop = "/b2", added = 9), e(3), e(4, local = false, backdrop = "/b4", added = 99))
        // The hero is the first favorite that is local with a backdrop (3 has none, so 1). Failing
        // that it is the newest local entry with a backdrop (2, since 4 is not local), and failing
        // that the first entry.
        assertEquals(1L, HomeRows.hero(library, listOf(3, 1))!!.id)
        assertEquals(2L, HomeRows.hero(library, listOf(3, 42))!!.id)
        assertEquals(3L, HomeRows.hero(listOf(e(3), e(5)), emptyList())!!.id)
        assertNull(HomeRows.hero(emptyList(), listOf(1)))
        // heroEntries keeps local favorites once each, in order, with or without a backdrop; with
        // none it falls back to the hero pick.
        assertEquals(listOf(3L, 1L), HomeRows.heroEntries(library, listOf(3, 3, 1, 42)).map { it.id })
        assertEquals(listOf(2L), HomeRows.heroEntries(library, listOf(42)).map { it.id })
        assertTrue(HomeRows.heroEntries(emptyList(), emptyList()).isEmpty())
    }
}
