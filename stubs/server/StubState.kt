// Stands in for the self-hosted Evdevik server: its state (accounts and sessions, favorites, history,
// download jobs, playback sessions) over the library and release index of evdevik-data.json, and the
// routes of the wire contract that read and change it.
package com.evdevik.stubs.server

import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.double(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull == true
internal fun JsonObject.obj(key: String) = this[key] as? JsonObject
internal fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonObjectBuilder.copy(from: JsonObject, vararg keys: String) = keys.forEach { key -> from[key]?.let { put(key, it) } }

/** A movie or an episode: what can be played. Episodes take quality, tracks and retention from their series. */
internal class Playable(val id: Long, val item: JsonObject, val series: JsonObject? = null, val season: JsonObject? = null) {
    fun field(key: String): JsonElement? = item[key] ?: series?.get(key)
    val duration get() = item.double("duration_seconds") ?: 0.0
    val quality get() = field("quality") as? JsonObject ?: JsonObject(emptyMap())
    val audio get() = (field("audio") as? JsonArray)?.map { it.jsonObject }.orEmpty()
    val subtitles get() = (field("subtitles") as? JsonArray)?.map { it.jsonObject }.orEmpty()
}

internal class StubState(private val data: JsonObject) {
    private val startedAt = now()
    private val random = SecureRandom()
    private val titles = data.list("media").associateBy { it.long("id")!! }
    private val seasons = HashMap<Long, Pair<JsonObject, JsonObject>>()
    private val playables = HashMap<Long, Playable>()
    private val releases = data.list("releases")
    private val engine = data.obj("download_engine")!!

    private class Session(val id: String, val user: JsonObject, val createdAt: Long) {
        var lastActiveAt = createdAt
    }

    private class Access(val session: Session, val expiresAt: Long)
    private class Job(val id: String, val owner: Long, val release: JsonObject, val mediaItemId: Long?, val title: String?, val createdAt: Long)
    private class PlaybackSession(val owner: Long, val media: Playable, val startSeconds: Double) {
        var sequence = -1L
        val subtitleRequested = HashMap<Int, Long>()
    }

    private val refreshTokens = HashMap<String, Session>()
    private val accessTokens = HashMap<String, Access>()
    private val favorites = HashMap<Long, LinkedHashSet<Long>>()
    private val history = HashMap<Long, LinkedHashMap<Long, JsonObject>>()
    private val jobs = ArrayList<Job>()
    private val downloaded = HashSet<Long>()
    private val playback = HashMap<String, PlaybackSession>()

    init {
        titles.values.filter { it.str("item_type") == "movie" }.forEach { playables[it.long("id")!!] = Playable(it.long("id")!!, it) }
        titles.values.filter { it.str("item_type") == "series" }.forEach { series ->
            series.list("seasons").forEach { season ->
                seasons[season.long("id")!!] = series to season
                season.list("episodes").forEach { playables[it.long("id")!!] = Playable(it.long("id")!!, it, series, season) }
            }
        }
    }

    private fun now() = EvdevikStubServer.clock()
    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).toString()
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private val routes: List<Pair<Regex, (Call, List<String>) -> Reply>> = listOf(
        Regex("POST /api/auth/login") to { c, _ -> login(c) },
        Regex("POST /api/auth/refresh") to { c, _ -> refresh(c) },
        Regex("POST /api/auth/logout") to { c, _ -> logout(c) },
        Regex("GET /api/library") to { c, _ -> authorized(c); Reply.json(items(titles.values.map(::libraryItem))) },
        Regex("GET /api/media/(\\d+)") to { c, m -> authorized(c); Reply.json(media(m[1].toLong())) },
        Regex("GET /api/seasons/(\\d+)/episodes") to { c, m -> authorized(c); Reply.json(episodes(m[1].toLong())) },
        Regex("GET /api/featured") to { c, _ -> authorized(c); Reply.json(ids(data["featured"] as JsonArray)) },
        Regex("GET /api/favorites") to { c, _ -> Reply.json(ids(JsonArray(favoritesOf(c).reversed().map(::JsonPrimitive)))) },
        Regex("PUT /api/favorites/(\\d+)") to { c, m -> addFavorite(c, m[1].toLong()) },
        Regex("DELETE /api/favorites/(\\d+)") to { c, m -> favoritesOf(c).remove(m[1].toLong()); Reply.NO_CONTENT },
        Regex("GET /api/history") to { c, _ -> historyOf(c) },
        Regex("GET /api/search") to { c, _ -> authorized(c); search(c) },
        Regex("GET /api/search/sources") to { c, _ -> authorized(c); Reply.json(sources()) },
        Regex("GET /api/downloads") to { c, _ -> board(c) },
        Regex("POST /api/downloads") to { c, _ -> createDownload(c) },
        Regex("POST /api/playback/sessions") to { c, _ -> createPlayback(c) },
        Regex("DELETE /api/playback/sessions/([A-Za-z0-9_-]+)") to { c, m -> playbackOf(c, m[1]); playback.remove(m[1]); Reply.NO_CONTENT },
        Regex("POST /api/playback/progress") to { c, _ -> progress(c) },
        Regex("(?:GET|HEAD) /api/playback/stream/([A-Za-z0-9_-]+)") to { c, m -> stream(c, m[1]) },
        Regex("GET /api/playback/subtitles/([A-Za-z0-9_-]+)/(\\d+)\\.vtt") to { c, m -> subtitle(c, m[1], m[2].toInt()) },
        Regex("GET /api/images/(\\d+)/(poster|backdrop)\\.png") to { c, m -> image(c, m[1].toLong(), m[2]) },
    )

    /** Answers one call; the state changes under this object's lock, the stream body is written after it. */
    fun route(call: Call): Reply {
        val line = "${call.method} ${call.path.trimEnd('/')}"
        for ((pattern, handler) in routes) {
            val match = pattern.matchEntire(line) ?: continue
            return synchronized(this) { handler(call, match.groupValues) }
        }
        throw ApiError(404, "not_found")
    }

    // --- Auth: refresh tokens rotate on each use, access tokens expire after access_token_seconds.

    private fun login(call: Call): Reply {
        val body = call.json()
        val username = body.str("username")?.trim()
        val password = body.str("password")
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) throw ApiError(400, "invalid_request")
        val user = data.list("users").firstOrNull { it.str("username") == username && it.str("password") == password }
            ?: throw ApiError(401, "invalid_credentials")
        return tokens(Session(token(), user, now()))
    }

    private fun refresh(call: Call): Reply {
        val presented = call.json().str("refreshToken") ?: throw ApiError(400, "invalid_request")
        val session = refreshTokens.remove(presented) ?: throw ApiError(401, "invalid_refresh_token")
        if (now() - session.lastActiveAt > (data.long("refresh_token_days") ?: 30) * 86_400_000) throw ApiError(401, "session_expired")
        session.lastActiveAt = now()
        return tokens(session)
    }

    private fun logout(call: Call): Reply {
        val session = authorized(call)
        refreshTokens.values.removeIf { it === session }
        accessTokens.values.removeIf { it.session === session }
        return Reply.NO_CONTENT
    }

    private fun tokens(session: Session): Reply {
        val access = token()
        val refresh = token()
        val expiresAt = now() + (data.long("access_token_seconds") ?: 900) * 1_000
        accessTokens[access] = Access(session, expiresAt)
        refreshTokens[refresh] = session
        val idle = session.lastActiveAt + (data.long("refresh_token_days") ?: 30) * 86_400_000
        return Reply.json(buildJsonObject {
            put("user", userJson(session.user))
            put("session", buildJsonObject {
                put("id", session.id)
                put("createdAt", iso(session.createdAt))
                put("lastActiveAt", iso(session.lastActiveAt))
                put("idleExpiresAt", iso(idle))
                put("accessExpiresAt", iso(expiresAt))
            })
            put("accessToken", access)
            put("refreshToken", refresh)
            put("expiresAt", iso(expiresAt))
        })
    }

    private fun userJson(user: JsonObject) = buildJsonObject { copy(user, "id", "username", "role") }

    /** The session of the call's bearer: missing, unknown or expired → 401. */
    private fun authorized(call: Call): Session {
        val bearer = call.authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: throw ApiError(401, "authentication_required")
        val access = accessTokens[bearer] ?: throw ApiError(401, "invalid_token")
        if (access.expiresAt <= now()) throw ApiError(401, "token_expired")
        return access.session
    }

    private fun userId(call: Call) = authorized(call).user.long("id")!!

    // --- Library.

    private fun items(list: List<JsonElement>) = buildJsonObject { put("items", JsonArray(list)) }
    private fun ids(list: JsonArray) = buildJsonObject { put("media_ids", list) }

    private fun images(id: Long) = buildJsonObject {
        put("poster", "/api/images/$id/poster.png")
        put("backdrop", "/api/images/$id/backdrop.png")
    }

    private fun available(title: JsonObject): Boolean = when (title.str("item_type")) {
        "series" -> title.list("seasons").any { season -> season.list("episodes").any { it.bool("local_available") } }
        else -> title.bool("local_available") || title.long("id") in downloaded
    }

    /** Retention counts down from the server's start (or reset); past its end a title awaits removal. */
    private fun retention(value: JsonElement?): JsonObject? {
        val retention = value as? JsonObject ?: return null
        val seconds = retention.double("seconds_left") ?: return retention
        val left = (seconds - (now() - startedAt) / 1_000.0).coerceAtLeast(0.0)
        return buildJsonObject {
            put("state", if (left > 0) retention.str("state") else "pending")
            put("seconds_left", left)
        }
    }

    private fun directPlay(quality: JsonObject) = quality.str("codec") == "h264"

    private fun metadata(title: JsonObject) = buildJsonObject {
        put("title", title.str("title"))
        copy(title, "original_title", "runtime_minutes")
        putJsonArray("attribution") { add(JsonPrimitive("Données de démonstration du serveur de remplacement")) }
    }

    private fun libraryItem(title: JsonObject): JsonObject {
        val id = title.long("id")!!
        val local = available(title)
        val quality = title.obj("quality")
        return buildJsonObject {
            copy(title, "id", "item_type", "title", "year", "overview", "created_at")
            put("genres", (title["genres"] as JsonArray).joinToString(", ") { (it as JsonPrimitive).content })
            put("images", images(id))
            put("local_available", local)
            if (local) retention(title["retention"])?.let { put("retention", it) }
            title.double("duration_seconds")?.let { put("duration_ticks", (it * 10_000_000).toLong()) }
            quality?.let { copy(it, "width", "height") }
            put("direct_play", local && quality != null && directPlay(quality))
            put("transcoding", local)
            put("metadata", metadata(title))
        }
    }

    private fun media(id: Long): JsonObject {
        val playable = playables[id]
        val title = titles[id] ?: playable?.series ?: throw ApiError(404, "not_found")
        val local = if (playable != null) playable.item.bool("local_available") || id in downloaded else available(title)
        return buildJsonObject {
            put("id", id)
            copy(title, "title", "year", "premiere_date", "overview", "genres")
            put("item_type", if (playable?.series != null) "episode" else title.str("item_type"))
            put("images", images(id))
            put("local_available", local)
            put("metadata", metadata(title))
            if (local) retention(playable?.field("retention") ?: title["retention"])?.let { put("retention", it) }
            if (playable == null) {
                put("seasons", JsonArray(title.list("seasons").map { season -> seasonItem(title, season) }))
                return@buildJsonObject
            }
            playable.series?.let {
                put("series_id", it.long("id"))
                put("season_number", playable.season!!.int("season_number"))
                put("episode_number", playable.item.int("episode_number"))
                put("episode_title", playable.item.str("title"))
            }
            put("duration_ticks", (playable.duration * 10_000_000).toLong())
            if (local) {
                put("quality", playable.quality)
                put("audio", JsonArray(playable.audio.map { a -> buildJsonObject { copy(a, "codec", "language", "channels", "title") } }))
                put("subtitles", JsonArray(playable.subtitles))
                put("capabilities", buildJsonObject {
                    put("direct_play", directPlay(playable.quality))
                    put("direct_stream", true)
                    put("transcoding", true)
                })
            }
        }
    }

    private fun seasonItem(series: JsonObject, season: JsonObject) = buildJsonObject {
        copy(season, "id", "title", "season_number", "overview")
        put("images", images(series.long("id")!!))
        put("local_available", season.list("episodes").any { it.bool("local_available") })
    }

    private fun episodes(seasonId: Long): JsonObject {
        val (series, season) = seasons[seasonId] ?: throw ApiError(404, "not_found")
        val code = "S%02d".format(season.int("season_number"))
        return items(season.list("episodes").map { episode ->
            val playable = playables[episode.long("id")]!!
            buildJsonObject {
                copy(episode, "id", "title", "episode_number", "overview", "local_available")
                put("raw_title", "${series.str("title")!!.replace(' ', '.')}.${code}E%02d.mkv".format(episode.int("episode_number")))
                put("duration_ticks", (playable.duration * 10_000_000).toLong())
                put("quality", playable.quality)
                put("images", images(series.long("id")!!))
                if (episode.bool("local_available")) retention(playable.field("retention"))?.let { put("retention", it) }
            }
        })
    }

    private fun favoritesOf(call: Call) = favorites.getOrPut(userId(call)) { LinkedHashSet() }

    private fun addFavorite(call: Call, id: Long): Reply {
        val set = favoritesOf(call)
        if (id !in titles) throw ApiError(404, "not_found")
        set.remove(id)
        set.add(id)
        return Reply.NO_CONTENT
    }

    private fun historyOf(call: Call): Reply {
        val entries = history[userId(call)]?.values.orEmpty().sortedByDescending { it.str("updated_at") }
        return Reply.json(items(entries))
    }

    // --- Search on the release index.

    private fun normalize(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()

    private fun search(call: Call): Reply {
        val query = call.query["q"].orEmpty()
        val source = call.query["source"] ?: "c411"
        val type = call.query["type"]
        if (source != "c411" && data.obj("sources")!!.list("alternatives").none { it.str("id") == source && it.bool("configured") }) {
            throw ApiError(400, "source_not_configured")
        }
        if (type != null && type != "movie" && type != "series") throw ApiError(400, "invalid_request")
        val terms = normalize(query).split(' ').filter { it.isNotEmpty() }
        if (terms.isEmpty()) throw ApiError(400, "invalid_query")
        val results = releases.filter { release ->
            val haystack = normalize("${release.str("work_title").orEmpty()} ${release.str("title").orEmpty()}")
            release.str("provider") == source && (type == null || release.str("type") == type) && terms.all { it in haystack }
        }.map { release ->
            JsonObject(release + ("already_in_library" to JsonPrimitive(libraryTitle(release)?.let(::available) == true)))
        }
        return Reply.json(buildJsonObject {
            put("query", query)
            put("total", results.size)
            put("results", JsonArray(results))
        })
    }

    /** The library title a release is a version of: same name and type, and same year for films. */
    private fun libraryTitle(release: JsonObject) = titles.values.firstOrNull { title ->
        normalize(title.str("title")!!) == normalize(release.str("work_title").orEmpty()) &&
            title.str("item_type") == release.str("type") &&
            (release.str("type") == "series" || title.int("year") == release.int("year"))
    }

    private fun sources(): JsonObject {
        val configured = data.obj("sources")!!
        return buildJsonObject {
            put("c411", configured.obj("c411")!!)
            put("alternatives", configured["alternatives"]!!)
        }
    }

    // --- Downloads: jobs wait, then move on at the engine's speed (a release without seeders stalls).

    private fun createDownload(call: Call): Reply {
        val owner = userId(call)
        val body = call.json()
        val uri = body.str("download_uri")
        val provider = body.str("provider")
        val resultId = body.str("result_id")
        val type = body.str("media_type")
        if (uri.isNullOrBlank() || provider.isNullOrBlank() || resultId.isNullOrBlank() || (type != "movie" && type != "series")) {
            throw ApiError(400, "invalid_request")
        }
        val release = releases.firstOrNull { it.str("provider") == provider && it.str("result_id") == resultId }
            ?: throw ApiError(400, "invalid_download_source")
        if (release.str("type") != type) throw ApiError(400, "invalid_request")
        val hash = release.str("infohash")
        val named = Regex("(c411|yggreborn):infohash:([0-9a-f]{40})").matchEntire(uri)
        val given = when {
            named != null -> named.groupValues[2].takeIf { named.groupValues[1] == provider }
                ?: throw ApiError(400, "invalid_download_source")
            uri == "$provider:release" && release.bool("server_download") -> hash
            uri.startsWith("magnet:?") -> Regex("xt=urn:btih:([0-9a-fA-F]{40})").find(uri)?.groupValues?.get(1)?.lowercase()
                ?: throw ApiError(400, "invalid_download_source")
            uri.startsWith("https://") && uri == release.str("torrent_uri") -> hash
            else -> throw ApiError(400, "invalid_download_source")
        }
        if (given != hash) throw ApiError(409, "source_hash_mismatch")
        if (!engine.bool("available")) throw ApiError(503, "download_engine_unavailable")
        if (jobs.any { it.release === release }) throw ApiError(409, "download_already_exists")
        val mediaItemId = body.long("media_item_id")?.takeIf { it in titles } ?: libraryTitle(release)?.long("id")
        val job = Job("job_${jobs.size + 1}_${token().take(8)}", owner, release, mediaItemId, body.str("title") ?: release.str("title"), now())
        jobs.add(job)
        return Reply.json(buildJsonObject {
            put("job_id", job.id)
            put("state", status(job).first)
            put("engine_name", engine.str("name"))
        }, 201)
    }

    /** Status, progress and seconds left of a job at the server's clock. */
    private fun status(job: Job): Triple<String, Double, Long?> {
        val elapsed = (now() - job.createdAt) / 1_000.0 - (engine.double("queued_seconds") ?: 3.0)
        if (elapsed < 0) return Triple("queued", 0.0, null)
        if ((job.release.int("seeders") ?: 0) == 0) return Triple("stalled", 0.0, null)
        val total = (job.release.double("size") ?: 0.0) / (engine.double("bytes_per_second") ?: 52_428_800.0)
        if (elapsed >= total) {
            // A finished film joins the titles available on the server.
            if (job.release.str("type") == "movie") job.mediaItemId?.let(downloaded::add)
            return Triple("completed", 1.0, null)
        }
        return Triple("downloading", elapsed / total, Math.ceil(total - elapsed).toLong())
    }

    private fun board(call: Call): Reply {
        val session = authorized(call)
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val offset = call.query["offset"]?.toIntOrNull() ?: 0
        if (limit !in 1..100 || offset < 0) throw ApiError(400, "invalid_request")
        val role = session.user.str("role")
        val visible = jobs.filter { role == "admin" || it.owner == session.user.long("id") }.sortedByDescending { it.createdAt }
        val page = visible.drop(offset).take(limit)
        val more = offset + page.size < visible.size
        return Reply.json(buildJsonObject {
            put("items", JsonArray(page.map { job ->
                val (status, progress, eta) = status(job)
                buildJsonObject {
                    put("job_id", job.id)
                    put("status", status)
                    put("title", job.title)
                    put("year", job.release.int("year"))
                    put("media_item_id", job.mediaItemId)
                    put("progress", progress)
                    put("eta_seconds", eta)
                }
            }))
            put("has_more", more)
            put("next_offset", if (more) offset + page.size else null)
            put("engine_available", engine.bool("available"))
            put("role", role)
        })
    }

    // --- Playback: sessions over the stand-in stream (a WAV of the title's length), progress, subtitles.

    private fun createPlayback(call: Call): Reply {
        val owner = userId(call)
        val body = call.json()
        val id = body.long("media_id") ?: throw ApiError(400, "invalid_request")
        val client = body.obj("client_capabilities") ?: throw ApiError(400, "invalid_request")
        if (titles[id]?.str("item_type") == "series") throw ApiError(422, "media_not_playable")
        val media = playables[id] ?: throw ApiError(404, "media_not_found")
        if (!media.item.bool("local_available") && id !in downloaded) throw ApiError(409, "media_file_unavailable")
        val requested = body.double("start_seconds")?.coerceIn(0.0, media.duration)
        val audio = media.audio.mapIndexed { i, track -> i + 1 to track }
        val audioIndex = body.int("audio_stream_index")
            ?: body.str("preferred_audio_language")?.let { lang -> audio.firstOrNull { it.second.str("language") == lang }?.first }
            ?: (audio.firstOrNull { it.second.bool("default") } ?: audio.firstOrNull())?.first
        if (audioIndex != null && audio.none { it.first == audioIndex }) throw ApiError(422, "audio_track_unavailable")
        // HEVC goes out as is only to a client that decodes it (Main 10 for HDR); else the server converts from the start position.
        val quality = media.quality
        val direct = when (quality.str("codec")) {
            "h264" -> client.bool("h264")
            "hevc" -> client.bool("hevc") && (quality["hdr"] == null || client.bool("hevc_main10"))
            else -> false
        }
        val token = token()
        val session = PlaybackSession(owner, media, if (direct) 0.0 else requested ?: 0.0)
        playback[token] = session
        val textCodecs = setOf("subrip", "ass", "webvtt", "mov_text")
        return Reply.json(buildJsonObject {
            put("media_id", id)
            put("playback_mode", if (direct) "direct_play" else "transcode")
            put("delivery", if (direct) "direct" else "transcode")
            put("protocol", "http")
            put("container", "wav")
            put("duration_seconds", media.duration)
            put("start_seconds", session.startSeconds)
            put("requested_start_seconds", requested)
            put("timeline", if (direct) "static" else "event")
            put("realtime", direct || (quality.int("height") ?: 0) < 2_000)
            put("tracks", buildJsonObject {
                put("audio", JsonArray(audio.map { (index, track) ->
                    buildJsonObject {
                        put("index", index)
                        copy(track, "codec", "language", "title", "channels", "default")
                    }
                }))
                put("subtitles", JsonArray(media.subtitles.mapIndexed { i, track ->
                    val index = audio.size + 1 + i
                    val text = track.str("codec") in textCodecs
                    buildJsonObject {
                        put("index", index)
                        copy(track, "codec", "language", "title", "forced", "default")
                        put("text", text)
                        if (text) put("url", "/api/playback/subtitles/$token/$index.vtt")
                    }
                }))
            })
            put("playback", buildJsonObject {
                put("stream_url", "/api/playback/stream/$token")
                put("expires_in_seconds", 21_600)
                put("audio_stream_index", audioIndex)
            })
        })
    }

    private fun playbackOf(call: Call, token: String): PlaybackSession {
        val owner = userId(call)
        return playback[token]?.takeIf { it.owner == owner } ?: throw ApiError(404, "playback_session_not_found")
    }

    private fun progress(call: Call): Reply {
        val owner = userId(call)
        val body = call.json()
        val session = playbackOf(call, body.str("playback_session") ?: throw ApiError(400, "invalid_request"))
        val position = body.double("position_seconds") ?: throw ApiError(400, "invalid_request")
        if (body.long("media_id") != session.media.id) throw ApiError(400, "invalid_request")
        val sequence = body.long("sequence") ?: 0
        // A late event (lower sequence) never moves the saved position back.
        if (sequence <= session.sequence) return Reply.NO_CONTENT
        session.sequence = sequence
        val media = session.media
        val duration = media.duration.takeIf { it > 0 } ?: body.double("duration_seconds") ?: 0.0
        val saved = position.coerceIn(0.0, duration)
        history.getOrPut(owner) { LinkedHashMap() }[media.id] = buildJsonObject {
            put("media_item_id", media.id)
            put("item_type", if (media.series != null) "episode" else "movie")
            media.series?.let {
                put("series_id", it.long("id"))
                put("season_number", media.season!!.int("season_number"))
                put("episode_number", media.item.int("episode_number"))
            }
            put("position_seconds", saved)
            put("duration_seconds", duration)
            put("completed_at", if (duration > 0 && saved >= duration * 0.95) iso(now()) else null)
            put("updated_at", iso(now()))
        }
        return Reply.NO_CONTENT
    }

    private fun stream(call: Call, token: String): Reply {
        val session = playbackOf(call, token)
        return StubMedia.wav(session.media.duration - session.startSeconds, call.range)
    }

    private fun subtitle(call: Call, token: String, index: Int): Reply {
        val session = playbackOf(call, token)
        val audioCount = session.media.audio.size
        val track = session.media.subtitles.getOrNull(index - audioCount - 1) ?: throw ApiError(404, "subtitle_not_found")
        if (track.str("codec") !in setOf("subrip", "ass", "webvtt", "mov_text")) throw ApiError(422, "subtitle_not_text")
        val first = session.subtitleRequested.getOrPut(index) { now() }
        if (now() - first < EvdevikStubServer.subtitleDelayMs) {
            return Reply.json(buildJsonObject { put("status", "preparing") }, 202)
        }
        val name = session.media.series?.str("title") ?: session.media.item.str("title")
        return Reply.bytes("text/vtt; charset=utf-8", StubMedia.vtt(name.orEmpty(), track.str("language"), session.startSeconds).encodeToByteArray())
    }

    private fun image(call: Call, id: Long, kind: String): Reply {
        authorized(call)
        if (id !in titles && id !in playables && id !in seasons) throw ApiError(404, "not_found")
        return Reply.bytes("image/png", StubMedia.png(id, kind == "poster"))
    }
}
