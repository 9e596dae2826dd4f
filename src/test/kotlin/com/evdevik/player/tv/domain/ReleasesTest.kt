package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks Releases, which turns source search results into works, season groups, quality-sorted
 * lists, display titles, size labels and checked download references. Helper r builds a
 * SearchResult with a c411 provider and a movie type by default. Each test feeds in a small list
 * and pins the order and labels that come out.
 */
class ReleasesTest {
    private fun r(
        id: String,
        title: String? = null,
        work: String? = null,
        year: Int? = null,
        type: String? = "movie",
        season: Int? = null,
        episode: Int? = null,
        scope: String? = null,
        resolution: String? = null,
        seeders: Int? = null,
        provider: String = "c411",
    ) = SearchResult(
        provider, id, title = title, workTitle = work, year = year, type = type, seasonNumber = season,
        episodeNumber = episode, releaseScope = scope, resolution = resolution, seeders = seeders,
    )

    @Test fun groupsWorksAndKeepsOnlyTheRightWork() {
        val works = Releases.groupSearchResults(listOf(
            r("1", "The.Matrix.1999.1080p.BluRay.x264", year = 1999),
            r("2", "The Matrix 2160p WEB-DL", work = "The Matrix", year = 1999),
            r("2", "The Matrix duplicate", work = "The Matrix", year = 1999),
            r("3", "Show.S01E02.720p", type = "series"),
            r("4", "1080p.x265"),
        ))
        // With no work title, one is parsed from the release name without dots or quality tags, so
        // results 1 and 2 form one work. A name left with no title gets the unavailable label.
        assertEquals(listOf("The Matrix", "Show", "Titre indisponible"), works.map { it.title })
        assertEquals(listOf("1", "2"), works[0].results.map { it.resultId })
        // The work key is the lower-cased title, the year and the type, joined by bars.
        assertEquals("the matrix|1999|movie", works[0].key)

        val all = listOf(
            r("a", work = "Dune", year = 1984), r("b", work = "Dune", year = 2021),
            r("c", work = "Dune"), r("d", work = "Dune Part Two", year = 2024),
        )
        // Year 2021 keeps only b. The second value, 3, counts the results titled exactly Dune
        // across all years; Dune Part Two does not match the title.
        assertEquals(listOf("b") to 3, Releases.releasesForWork(all, listOf("Dune"), 2021, "movie").let { (l, n) -> l.map { it.resultId } to n })
        // When no result has the asked year, only the results without a year are returned.
        assertEquals(listOf("c"), Releases.releasesForWork(all, listOf("Dune"), 2000, "movie").first.map { it.resultId })
        assertEquals(listOf("a"), Releases.releasesForWork(all, listOf("Dune"), null, "movie").first.map { it.resultId })
        val series = listOf(r("s1", work = "Dark", year = 2017, type = "series"), r("s2", work = "Dark", type = "series"))
        // For series the year is not used and blank titles are ignored, so both Dark results are
        // returned.
        assertEquals(2, Releases.releasesForWork(series, listOf("dark", " "), 2020, "series").first.size)
    }

    @Test fun readsSeasonAndEpisodeFromServerOrTitle() {
        fun se(title: String?, season: Int? = null, episode: Int? = null, scope: String? = null) =
            Releases.seasonEpisodeOf(r("x", title, season = season, episode = episode, scope = scope))
        // Server fields win over the name, and a season scope drops the episode. Names are read as
        // SxxEyy (any case, first episode of a multi), NxNN, Saison/Épisode, or a season pack. A
        // server season alone replaces the parsed season but keeps the parsed episode.
        assertEquals(2 to 5, se("Show.S09E09", 2, 5))
        assertEquals(2 to null, se("Show.S09E09", 2, scope = "season"))
        assertEquals(1 to 2, se("Show.Name.s01e02.1080p"))
        assertEquals(1 to 2, se("Show_S01E02E03_MULTI"))
        assertEquals(1 to 3, se("Show 1x03 HDTV"))
        assertEquals(2 to 4, se("Show Saison 2 Épisode 4"))
        assertEquals(3 to null, se("Show.S03.COMPLETE.1080p"))
        assertEquals(4 to null, se("Show Season 4 Pack"))
        assertEquals(5 to 2, se("Show.S01E02", 5))
        assertEquals(null to null, se("Show 1080p"))
    }

    @Test fun groupsSeasonsWithLabelsInOrder() {
        val groups = Releases.groupBySeason(listOf(
            r("e1", "Show.S02E01", type = "series"),
            r("e2", "Show.S01E03", type = "series"),
            r("p1", "Show.S01.Pack", type = "series"),
            r("c", "Show Integrale", type = "series", scope = "complete_series"),
            r("sp", "Show.S00E01", type = "series"),
            r("u", "Show Bonus", type = "series"),
            r("pp", "Show", type = "series", season = 1, scope = "season").copy(seasonStatus = "partial"),
            r("cp", "Show", type = "series", season = 3, scope = "season").copy(seasonComplete = true),
        ))
        // Complete series come first, then specials for season 0. Each season lists unconfirmed
        // packs, partial seasons and single episodes, and a confirmed complete season has its own
        // label. Unclassified releases come last.
        assertEquals(listOf(
            "Série complète",
            "Spéciaux · épisodes spéciaux",
            "Saison 1 · pack de saison — complétude non confirmée",
            "Saison 1 · saison partielle",
            "Saison 1 · épisodes disponibles",
            "Saison 2 · épisodes disponibles",
            "Saison 3 · saison complète",
            "Releases non classées",
        ), groups.map { it.label })
        val ep = r("d", title = "Show.S01E02", work = "Show", season = 1, episode = 2, scope = "episode")
        // The display title is the work plus S01E02 for the episode scope, or plus the season for
        // the season scope; with no scope it is the work alone.
        assertEquals("Show · S01E02", Releases.displayTitle(ep))
        assertEquals("Show · Saison 2", Releases.displayTitle(ep.copy(seasonNumber = 2, releaseScope = "season")))
        assertEquals("Show", Releases.displayTitle(ep.copy(releaseScope = null)))
    }

    @Test fun ordersByQualityThenSeeders() {
        // The rank is the number before p in any case, 4K counts as 2160, and other or null values
        // give -1.
        assertEquals(1080, Releases.resolutionRank("1080p"))
        assertEquals(2160, Releases.resolutionRank("2160P"))
        assertEquals(2160, Releases.resolutionRank("4K"))
        assertEquals(-1, Releases.resolutionRank("HD"))
        assertEquals(-1, Releases.resolutionRank(null))
        val sorted = Releases.sortByQuality(listOf(
            r("a", resolution = "720p", seeders = 90), r("b", resolution = "1080p", seeders = 3),
            r("c", resolution = "4K"), r("d", resolution = "1080p", seeders = 40), r("e"),
        ))
        // Results sort by rank, highest first, then by seeders; the unranked one comes last.
        assertEquals(listOf("c", "d", "b", "a", "e"), sorted.map { it.resultId })
        val episodes = Releases.episodeGroups(listOf(r("x", "S01E03", resolution = "720p"), r("y", "S01E01"), r("z", "S01E03", resolution = "1080p"), r("w", "S01")))
        // Episode groups go in ascending episode order, each sorted by quality; w, a pack with no
        // episode, is left out.
        assertEquals(listOf(1 to listOf("y"), 3 to listOf("z", "x")), episodes.map { (e, l) -> e to l.map { it.resultId } })
    }

    @Test fun validatesDownloadReferences() {
        val hex = "0123456789ABCDEF0123456789abcdef01234567"
        val base = r("c411:9", "Film")
        // A 40-hex infohash gives provider:infohash with the hash in lower case. A bad hash falls
        // back to provider:release when serverDownload is set. The provider name is lower-cased,
        // and an unknown provider gives null even with serverDownload.
        assertEquals("c411:infohash:${hex.lowercase()}", Releases.validatedDownloadUri(base.copy(infohash = hex)))
        assertEquals("c411:release", Releases.validatedDownloadUri(base.copy(infohash = "xyz", serverDownload = true)))
        assertEquals("yggreborn:infohash:${hex.lowercase()}", Releases.validatedDownloadUri(
            r("yggreborn:7", provider = "YggReborn").copy(infohash = hex, serverDownload = true)))
        assertNull(Releases.validatedDownloadUri(r("other:1", provider = "other").copy(infohash = hex, serverDownload = true)))

        fun magnet(uri: String) = Releases.validatedDownloadUri(r("m", provider = "other").copy(magnetUri = uri))
        val ok = "magnet:?xt=urn:btih:$hex&dn=Film%201080p&tr=udp%3A%2F%2Ftracker"
        // A magnet is kept unchanged if it has a btih of 40 hex or 32 base32 characters, at any
        // parameter position. It is refused for a short hash, no xt, an apikey parameter or a
        // non-magnet scheme.
        assertEquals(ok, magnet(ok))
        assertEquals("magnet:?dn=x&xt=urn:btih:ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", magnet("magnet:?dn=x&xt=urn:btih:ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"))
        assertNull(magnet("magnet:?xt=urn:btih:1234&dn=x"))
        assertNull(magnet("magnet:?dn=x"))
        assertNull(magnet("$ok&apikey=s3cret"))
        assertNull(magnet("http://x/?xt=urn:btih:$hex"))

        fun torrent(uri: String) = Releases.validatedDownloadUri(r("t", provider = "other").copy(torrentUri = uri))
        // An https torrent URL keeps its query. Credentials, a passkey or api_key parameter, or an
        // ftp scheme give null.
        assertEquals("https://tracker.example/dl/1.torrent?id=4", torrent("https://tracker.example/dl/1.torrent?id=4"))
        assertNull(torrent("https://user:pw@tracker.example/1.torrent"))
        assertNull(torrent("https://tracker.example/1.torrent?passkey=abc"))
        assertNull(torrent("https://tracker.example/1.torrent?api_key=abc"))
        assertNull(torrent("ftp://tracker.example/1.torrent"))
    }

    @Test fun labelsSizesAndFailures() {
        // Sizes use 1024-based units with a decimal comma: 1.5 × 1024³ bytes is 1,5 Go and 700 ×
        // 1024² is 700 Mo. Zero or null gives null.
        assertEquals("1,5 Go", Releases.sizeLabel(1.5 * 1024 * 1024 * 1024))
        assertEquals("700 Mo", Releases.sizeLabel(700.0 * 1024 * 1024))
        assertNull(Releases.sizeLabel(0.0))
        assertNull(Releases.sizeLabel(null))
        // The failure text starts with the source label and goes on with a message; a disabled
        // source and an unconfigured one give the same text.
        val failure = Releases.searchFailure("source_not_configured", "Torznab")
        assertTrue(failure.startsWith("Torznab ") && failure.length > "Torznab ".length + 10)
        assertEquals(Releases.searchFailure("source_disabled", "Torznab"), failure)
    }
}
