/*
 * Sorts search results into works and season groups, reads season and episode numbers, ranks
 * releases by quality, checks download references and turns server error codes into French
 * messages. Results go through groupSearchResults, which builds works that releasesForWork then
 * filters. groupBySeason sorts each result into a SeasonCategory using seasonEpisodeOf, and
 * episodeGroups and sortByQuality order a season's episodes. The object holds no state, so its
 * functions can be called in any order.
 */
package com.evdevik.player.tv.domain

import com.evdevik.player.tv.data.SearchResult
import java.net.URLDecoder
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Pure release-grouping and download policy. */
object Releases {
    /**
     * Builds one SearchWork per key of normalized title, year and type, in first-seen order. The
     * first result in a group supplies the stored title, year and type. When workTitle is blank,
     * the title comes from the raw name, so "Show.S01E02.1080p" becomes "Show".
     */
    fun groupSearchResults(results: List<SearchResult>): List<SearchWork> {
        val grouped = linkedMapOf<String, Triple<String, SearchResult, MutableList<SearchResult>>>()
        results.forEach { result ->
            val title = result.workTitle?.trim()?.takeIf(String::isNotEmpty)
                ?: fallbackWorkTitle(result.title).ifEmpty { "Titre indisponible" }
            // Year and type are part of the key, so the same title released in two different years
            // gives two separate works.
            val key = "${Catalog.normalize(title)}|${result.year ?: ""}|${result.type ?: ""}"
            val group = grouped.getOrPut(key) { Triple(title, result, mutableListOf()) }
            // Duplicate resultIds are dropped only within the same group, by a linear scan.
            if (group.third.none { it.resultId == result.resultId }) group.third.add(result)
        }
        return grouped.map { (key, value) ->
            SearchWork(key, value.first, value.second.year, value.second.type, value.third)
        }
    }

    /**
     * Returns the results of the chosen works plus the number of input results left out.
     */
    fun releasesForWork(
        results: List<SearchResult>,
        titles: List<String>,
        year: Int?,
        type: String,
    ): Pair<List<SearchResult>, Int> {
        // Blank names are dropped, so a title that normalizes to nothing matches no work.
        val names = titles.map(Catalog::normalize).filter(String::isNotEmpty).toSet()
        val matchingWorks = groupSearchResults(results).filter { work ->
            work.type == type && Catalog.normalize(work.title) in names
        }
        // When year is null this list is always empty.
        val exactYear = matchingWorks.filter { work -> year != null && work.year == year }
        // For films with a known year but no exact match, only works with no year are kept, which
        // can leave the list empty. For films with no year, only the first matching work in input
        // order is kept.
        val exact = when {
            // For series, every exact-name match is kept.
            type == "series" -> matchingWorks
            exactYear.isNotEmpty() -> exactYear
            year == null -> matchingWorks.take(1)
            else -> matchingWorks.filter { work -> work.year == null }
        }
        val filtered = exact.flatMap(SearchWork::results).distinctBy(SearchResult::resultId)
        // For example, 10 results with 4 kept gives (those 4, 6).
        return filtered to (results.size - filtered.size)
    }

    /**
     * Returns season to episode, and either value may be null.
     */
    fun seasonEpisodeOf(result: SearchResult): Pair<Int?, Int?> {
        val season = result.seasonNumber
        val episode = result.episodeNumber
        // Server-provided numbers are used as-is once the season and either the episode or the
        // release scope are known; otherwise the title is parsed.
        if (season != null && (episode != null || result.releaseScope != null)) return season to episode

        // Underscores are word characters and would block the \b anchors, so dots and underscores
        // become spaces first, turning "Show_S01E02" into "Show S01E02".
        val title = (result.title ?: "")
            .replace(Regex("[._]+"), " ")
        // Patterns are tried in order: "S01E02" gives 1 to 2, "2x05" gives 2 to 5, and "saison 3
        // épisode 4" gives 3 to 4. (?!\d) stops "E1234" from matching as episode 123.
        val pair = Regex("""\bS(\d{1,2})\s*E(\d{1,3})(?!\d)""", RegexOption.IGNORE_CASE).find(title)
            ?: Regex("""\b(\d{1,2})x(\d{2,3})\b""").find(title)
            ?: Regex("""\b(?:saison|season)\s*(\d{1,2})\D{0,4}(?:[ée]pisode|episode|ep)\s*(\d{1,3})\b""", RegexOption.IGNORE_CASE).find(title)
        // Parsed numbers only fill in values the server left null.
        if (pair != null) return (season ?: pair.groupValues[1].toInt()) to (episode ?: pair.groupValues[2].toInt())
        // With only a season found, such as "S02", the episode stays whatever the server sent.
        val seasonOnly = Regex("""\bS(\d{1,2})\b""", RegexOption.IGNORE_CASE).find(title)
            ?: Regex("""\b(?:saison|season)\s*(\d{1,2})\b""", RegexOption.IGNORE_CASE).find(title)
        return (season ?: seasonOnly?.groupValues?.get(1)?.toInt()) to episode
    }

    fun groupBySeason(results: List<SearchResult>): List<SeasonGroup> {
        val grouped = linkedMapOf<String, Pair<Triple<String, Int?, SeasonCategory>, MutableList<SearchResult>>>()
        results.distinctBy(SearchResult::resultId).forEach { result ->
            val (season, episode) = seasonEpisodeOf(result)
            // When the server gives no scope, it is inferred: an episode makes it "episode", a
            // season alone makes it "season".
            val scope = result.releaseScope ?: when {
                episode != null -> "episode"
                season != null -> "season"
                else -> null
            }
            // The order of the branches matters. Complete-series and multi-season scopes win over
            // everything else, a season pack needs a null episode, and season 0 is counted as
            // specials before plain episodes.
            val category = when {
                scope == "complete_series" -> SeasonCategory.CompleteSeries
                scope == "multi_season" -> SeasonCategory.MultiSeason
                scope == "season" && episode == null -> when {
                    result.seasonStatus == "complete" || result.seasonComplete == true -> SeasonCategory.CompletePack
                    result.seasonStatus == "partial" -> SeasonCategory.PartialPack
                    else -> SeasonCategory.UnknownPack
                }
                result.episodeKind == "special" || season == 0 -> SeasonCategory.Specials
                episode != null -> SeasonCategory.Episodes
                scope == "episode" -> SeasonCategory.Unidentified
                else -> SeasonCategory.Other
            }
            // Keys look like "1-Episodes" or "unknown-Other", so each season and category pair
            // forms one group.
            val key = "${season ?: "unknown"}-${category.name}"

            // For example, season 2 episodes get the label "Saison 2 · épisodes disponibles".
            // Categories that span seasons use only their own label.
            val title = when (category) {
                SeasonCategory.CompleteSeries -> category.label
                SeasonCategory.MultiSeason -> category.label
                SeasonCategory.Other -> category.label
                else -> (if (season == null) "Saison indéterminée" else if (season == 0) "Spéciaux" else "Saison $season") +
                    " · " + category.label.lowercase(Locale.FRANCE)
            }
            // The label and season come from the first result that creates the group.
            grouped.getOrPut(key) { Triple(title, season, category) to mutableListOf() }.second.add(result)
        }
        return grouped.map { (key, value) ->
            SeasonGroup(key, value.first.first, value.first.second, value.first.third, value.second)
        }.sortedWith { a, b ->
            // Complete-series groups come first, then numbered seasons in ascending order with
            // unknown seasons last, then category rank and key.
            val aSeries = a.category == SeasonCategory.CompleteSeries
            val bSeries = b.category == SeasonCategory.CompleteSeries
            when {
                // Two complete-series groups compare equal here, and because sortedWith is stable
                // they keep their insertion order.
                aSeries || bSeries -> (if (bSeries) 1 else 0) - (if (aSeries) 1 else 0)
                // Seasons are small numbers, so subtracting them cannot overflow.
                a.season != null && b.season != null && a.season != b.season -> a.season - b.season
                // When exactly one season is null, the null one goes after.
                a.season != b.season -> if (a.season != null) -1 else 1
                a.category.rank != b.category.rank -> a.category.rank - b.category.rank
                else -> a.key.compareTo(b.key)
            }
        }
    }

    /**
     * Results with no episode number are dropped. Season is not part of the key, so matching
     * episode numbers are merged whatever their season. Episodes come out in ascending order, each
     * sorted by quality.
     */
    fun episodeGroups(results: List<SearchResult>): List<Pair<Int, List<SearchResult>>> {
        val grouped = linkedMapOf<Int, MutableList<SearchResult>>()
        results.forEach { result ->
            seasonEpisodeOf(result).second?.let { episode ->
                grouped.getOrPut(episode) { mutableListOf() }.add(result)
            }
        }
        return grouped.keys.sorted().map { episode -> episode to sortByQuality(grouped.getValue(episode)) }
    }

    /**
     * Orders by resolution rank first, then by seeders, with null seeders counted as -1 so they
     * fall below 0.
     */
    fun sortByQuality(results: List<SearchResult>): List<SearchResult> = results.sortedWith(
        compareByDescending<SearchResult> { resolutionRank(it.resolution ?: it.quality) }
            .thenByDescending { it.seeders ?: -1 },
    )

    /**
     * "1080p" gives 1080, "4K" gives 2160, and "HD" or null gives -1.
     */
    fun resolutionRank(value: String?): Int {
        if (value == null) return -1
        Regex("""(\d{3,4})p""", RegexOption.IGNORE_CASE).find(value)?.let { return it.groupValues[1].toInt() }
        return when (value.lowercase(Locale.ROOT)) {
            "4k" -> 2160
            else -> -1
        }
    }

    /**
     * Cuts the name at the earliest noise match of any of the patterns: "Show.Name.2019.1080p" is
     * cut at "2019" and becomes "Show Name". An empty or null input returns "".
     */
    fun fallbackWorkTitle(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        val noise = listOf(
            Regex("""\b(?:S\d{1,2}(?:E\d{1,3})?|(?:saison|season)[ ._-]*\d{1,2})\b""", RegexOption.IGNORE_CASE),
            Regex("""\b(?:complete[ ._-]*series|series[ ._-]*complete|integrale|intégrale|2160p|1080p|720p|480p|4k|bluray|brrip|bdrip|webrip|web[ ._-]?dl|hdtv|x264|x265|multi|vfi|vfq|vostfr)\b""", RegexOption.IGNORE_CASE),
            Regex("""\b(?:19|20)\d{2}\b"""),
        )
        val noiseStart = noise.mapNotNull { it.find(value)?.range?.first }.minOrNull() ?: value.length
        return value.substring(0, noiseStart).replace(Regex("[._]+"), " ").trim()
    }

    /**
     * Prefers workTitle over the raw title and returns null when both are blank. Episode releases
     * get a padded suffix, for example season 1 episode 2 gives "Title · S01E02".
     */
    fun displayTitle(result: SearchResult): String? {
        val title = result.workTitle?.trim()?.takeIf(String::isNotEmpty)
            ?: result.title?.trim()?.takeIf(String::isNotEmpty)
            ?: return null
        val season = result.seasonNumber
        val episode = result.episodeNumber
        return when {
            result.releaseScope == "episode" && season != null && episode != null ->
                title + " · S" + season.toString().padStart(2, '0') + "E" + episode.toString().padStart(2, '0')
            result.releaseScope == "season" && season != null -> "$title · Saison $season"
            else -> title
        }
    }

    /**
     * Returns the download reference to transmit to the backend, or null when none is safe to send.
     */
    fun validatedDownloadUri(result: SearchResult): String? {
        val provider = result.provider.lowercase(Locale.ROOT)
        // The infohash is used only if it is exactly 40 hex digits, and it is lowercased.
        val infohash = result.infohash?.takeIf { it.matches(Regex("[0-9a-fA-F]{40}")) }?.lowercase(Locale.ROOT)
        if (provider == "c411" && infohash != null) return "c411:infohash:$infohash"
        // For server downloads of these providers, the resultId must carry the provider prefix.
        // Without a valid hash the reference becomes "provider:release".
        if ((provider == "c411" || provider == "yggreborn") && result.serverDownload && result.resultId.startsWith("$provider:")) {
            return infohash?.let { "$provider:infohash:$it" } ?: "$provider:release"
        }
        // A magnet that fails the check falls through to torrentUri instead of returning.
        result.magnetUri?.let { magnet ->
            if (isValidMagnet(magnet)) return magnet
        }
        result.torrentUri?.let { value ->
            val url = value.toHttpUrlOrNull() ?: return null
            // URLs that carry a user, a password or an empty host are refused.
            if (url.username.isNotEmpty() || url.password.isNotEmpty() || url.host.isEmpty()) return null
            if (url.queryParameterNames.any(::isSensitive)) return null
            return url.toString()
        }
        return null
    }

    /**
     * Requires the "magnet:?" prefix, no sensitive parameter names, and an xt value of urn:btih
     * followed by 40 hex or 32 base32 characters.
     */
    private fun isValidMagnet(value: String): Boolean {
        if (!value.startsWith("magnet:?")) return false
        val parameters = value.removePrefix("magnet:?").split('&').mapNotNull { pair ->
            val parts = pair.split('=', limit = 2)
            // Pieces with no "=" are ignored. Keys and values are URL-decoded before checking, so
            // an encoded key name is still caught.
            if (parts.size != 2) null else parts[0].decode() to parts[1].decode()
        }
        return parameters.none { isSensitive(it.first) } &&
            parameters.any { (key, hash) -> key == "xt" && (hash.matches(Regex("urn:btih:[0-9a-fA-F]{40}")) || hash.matches(Regex("urn:btih:[A-Za-z2-7]{32}"))) }
    }

    private fun String.decode(): String = URLDecoder.decode(this, "UTF-8")
    /**
     * Matches substrings in any case, so "api_key", "access_token" and "password" all count as
     * sensitive.
     */
    private fun isSensitive(key: String): Boolean =
        key.contains(Regex("(?:api.?key|token|auth|pass|secret|credential)", RegexOption.IGNORE_CASE))

    /**
     * label is shown to the user, and rank orders groups within the same season, with lower ranks
     * first.
     */
    enum class SeasonCategory(val label: String, val rank: Int) {
        CompleteSeries("Série complète", -1),
        CompletePack("Saison complète", 0),
        UnknownPack("Pack de saison — complétude non confirmée", 1),
        PartialPack("Saison partielle", 2),
        Specials("Épisodes spéciaux", 3),
        Episodes("Épisodes disponibles", 4),
        Unidentified("Épisodes non identifiés", 5),
        MultiSeason("Lots de plusieurs saisons", 6),
        Other("Releases non classées", 7),
    }

    data class SeasonGroup(val key: String, val label: String, val season: Int?, val category: SeasonCategory, val results: List<SearchResult>)

    /**
     * Returns null for null, zero or negative sizes. Locale.FRANCE gives a comma decimal, so
     * 1610612736 bytes gives "1,5 Go" and 524288000 bytes gives "500 Mo".
     */
    fun sizeLabel(bytes: Double?): String? {
        if (bytes == null || bytes <= 0) return null
        val gib = bytes / (1024.0 * 1024 * 1024)
        return if (gib >= 1) String.format(Locale.FRANCE, "%.1f Go", gib) else String.format(Locale.FRANCE, "%.0f Mo", bytes / (1024.0 * 1024))
    }

    /**
     * Unknown or null codes get the generic retry message.
     */
    fun downloadFailure(code: String?): String = when (code) {
        "invalid_download_source" -> "Cette release ne peut pas être téléchargée de façon sûre."
        "c411_torrent_unavailable", "c411_authentication_failed" -> "C411 n’a pas fourni le fichier torrent. Réessayez plus tard."
        "download_engine_unavailable" -> "Le moteur de téléchargement du serveur est indisponible."
        "download_already_exists" -> "Cette release est déjà présente dans qBittorrent."
        "source_hash_mismatch" -> "Le torrent fourni ne correspond pas à la release choisie."
        else -> "Le téléchargement n’a pas pu être lancé. Réessayez."
    }

    /**
     * label is the source's display name and is put into the source-specific messages.
     */
    fun searchFailure(code: String?, label: String): String = when (code) {
        "source_not_configured", "source_disabled" -> label + " : source non configurée ou désactivée sur le serveur."
        "source_cooldown" -> "$label a rencontré une erreur temporaire ; réessayez plus tard."
        "source_authentication_failed" -> "$label a refusé la clé configurée. Un administrateur doit la vérifier."
        "source_quota_exhausted" -> "$label signale que son quota de requêtes est atteint."
        "c411_unavailable" -> "C411 est momentanément indisponible. Réessayez dans quelques instants."
        "c411_authentication_failed" -> "C411 a refusé l’authentification du serveur. Un administrateur doit vérifier sa configuration."
        else -> "La recherche n’a pas abouti. Vérifiez la connexion puis réessayez."
    }
}
