/*
 * Drives playback of one title on the TV: it asks the server for a playback session, builds an
 * ExoPlayer for the returned stream, and exposes player state as Compose state for the UI. The
 * init block starts the first session through requestSession. requestSession serialises session
 * requests and keeps only the newest intent; applySession then swaps in the new stream, timeline
 * and tracks, and releases the previous server session. A one-second tick loop maps the player
 * position to title seconds and feeds ProgressReporter, and the listener flushes progress on
 * pause, seek and end. sessionKey ties subtitle downloads and server releases to the current
 * session. The UI calls onStop/onStart and close around the screen's lifecycle, and close runs at
 * most once.
 */
package com.evdevik.player.tv.player

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.ApiException
import com.evdevik.player.tv.data.PlaybackAudioTrack
import com.evdevik.player.tv.data.PlaybackSessionRequest
import com.evdevik.player.tv.data.PlaybackSessionResponse
import com.evdevik.player.tv.data.PlaybackSubtitleTrack
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * startMs is a title position in milliseconds; it sets the first session's start and the initial
 * positionSeconds, for example 90000 becomes 90.0.
 */
class PlayerViewModel(
    private val context: Application,
    private val app: AppContainer,
    val mediaId: Long,
    val title: String,
    startMs: Long,
) : ViewModel() {
    /**
     * audioIndex is the server's track index, or null to let the server pick; requestSession keeps
     * only the most recent job.
     */
    private data class SessionJob(val startSeconds: Double, val audioIndex: Int?)

    /**
     * Preparing while a session is being requested, Ready once applySession prepares the player,
     * Failed on errors; onStart does nothing while Failed.
     */
    var phase by mutableStateOf<PlayerPhase>(PlayerPhase.Preparing)
        private set
    var player by mutableStateOf<ExoPlayer?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(true)
        private set
    /**
     * Title time in seconds, not the player's media position; tick and seekTo convert between the
     * two through timeline.
     */
    var positionSeconds by mutableStateOf(startMs / 1000.0)
        private set
    var durationSeconds by mutableStateOf<Double?>(null)
        private set
    var audioTracks by mutableStateOf<List<PlaybackAudioTrack>>(emptyList())
        private set
    var subtitleTracks by mutableStateOf<List<PlaybackSubtitleTrack>>(emptyList())
        private set
    /**
     * Holds the server's track index (PlaybackAudioTrack.index), not a position in the player's
     * track groups.
     */
    var selectedAudio by mutableStateOf<Int?>(null)
        private set
    var selectedSubtitle by mutableStateOf<Int?>(null)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var deliveryLabel by mutableStateOf("")
        private set
    var decodedResolution by mutableStateOf<String?>(null)
        private set
    var ended by mutableStateOf(false)
        private set

    private var session: PlaybackSessionResponse? = null
    /**
     * Derived from the stream URL by playbackSessionKey; it is released on the server when
     * replaced or on close, and subtitle downloads compare against it to drop results from an
     * older session.
     */
    private var sessionKey: String? = null
    private var timeline: PlaybackTimeline? = null
    /**
     * Title position waiting for a new session; while set, tick leaves positionSeconds alone and
     * seekBy accumulates from it.
     */
    private var pendingSeek: Double? = null
    /**
     * Id of a side-loaded subtitle that onTracksChanged still has to select once the player
     * exposes it.
     */
    private var pendingSubtitleId: String? = null
    /**
     * Side-loaded subtitle added to the media item at the next prepare; applySession resets it
     * because it belongs to the old session.
     */
    private var subtitle: MediaItem.SubtitleConfiguration? = null
    private var seekJob: Job? = null
    private var desiredJob: SessionJob? = null
    /**
     * True while the request loop coroutine is alive, so further calls only replace desiredJob.
     */
    private var sessionRequestRunning = false
    private var closed = false
    /**
     * Time of the last onStop; onStart compares it with 15 minutes to decide whether to request a
     * new session.
     */
    private var stoppedAt = 0L
    /**
     * Time of the last automatic recovery after an HTTP 403/404/410; retry resets it to 0.
     */
    private var recoveredAt = 0L
    /**
     * Gets attach per session, tick each second while playing, and flush on pause, seek, end, stop
     * and close.
     */
    private val reporter = ProgressReporter({ event -> app.api.reportProgress(event) })

    /** Cache des sous-titres WebVTT téléchargés. */
    private val subtitleDir = File(context.cacheDir, "subtitles")

    /**
     * Added to every player built by buildPlayer and removed before each release, so a released
     * player no longer writes to this state.
     */
    private val listener =
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                // isPlaying passe aussi à faux pendant un rebuffering : seule une vraie pause
                // (lecteur prêt, playWhenReady désactivé) envoie la progression.
                val current = player
                if (!isPlaying && current != null && current.playbackState == Player.STATE_READY &&
                    !current.playWhenReady
                ) {
                    flushProgress()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // IDLE counts as buffering too, so the UI shows loading before the first prepare
                // completes and after an error stops the player.
                buffering = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
                if (playbackState == Player.STATE_ENDED) {
                    // Snaps the position to the full duration so the final flush reports the end
                    // rather than the last tick value, which can lag by up to a second.
                    durationSeconds?.let { positionSeconds = it }
                    flushProgress()
                    ended = true
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only user seeks trigger this; the flush reads positionSeconds 500 ms later,
                // after seekTo has already set it.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    viewModelScope.launch {
                        delay(500)
                        flushProgress()
                    }
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                decodedResolution = decodedResolutionLabel(videoSize.width, videoSize.height)
            }

            // La piste sous-titre n'existe qu'après la préparation : on la sélectionne dès qu'elle apparaît.
            override fun onTracksChanged(tracks: Tracks) {
                // Returns early while no subtitle is awaited, there is no player, or the matching
                // text group has not appeared yet; the id is compared by suffix, not equality.
                val wanted = pendingSubtitleId ?: return
                val current = player ?: return
                val group =
                    tracks.groups.firstOrNull { group ->
                        group.type == C.TRACK_TYPE_TEXT && group.length > 0 &&
                            group.getTrackFormat(0).id?.endsWith(wanted) == true
                    } ?: return
                // Cleared only once the group is found, so later track changes do not reapply the
                // override.
                pendingSubtitleId = null
                // Re-enables the text type, which selectSubtitle(null) may have disabled, and
                // forces the first track of the matched group.
                current.trackSelectionParameters =
                    current.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(
                            TrackSelectionOverride(group.mediaTrackGroup, 0),
                        ).build()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Null for errors that are not HTTP status failures, so only the decoder, network
                // and fallback branches can match them.
                val httpStatus = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                val now = System.currentTimeMillis()
                when {
                    // Flux disparu côté serveur : nouvelle session, au plus une fois par minute.
                    httpStatus in setOf(404, 410, 403) && now - recoveredAt > 60_000 -> {
                        // Example: a 404 at 100 s after a recovery at 50 s is within 60 s, so it
                        // skips this branch and ends as Failed with the error code name.
                        recoveredAt = now
                        phase = PlayerPhase.Preparing
                        // The new session resumes at the last title position with the current
                        // audio track.
                        requestSession(SessionJob(positionSeconds, selectedAudio))
                    }
                    httpStatus == 401 ->
                        phase =
                            PlayerPhase.Failed("Votre session Evdevik a expiré. Reconnectez-vous.", false)
                    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                        phase =
                            PlayerPhase.Failed(
                                "Le téléviseur n’a pas pu décoder cette vidéo. Si elle est en HEVC, " +
                                    "désactivez HEVC dans Réglages puis réessayez.",
                            )
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                        phase =
                            PlayerPhase.Failed("La connexion au serveur a été interrompue.")
                    else ->
                        phase =
                            PlayerPhase.Failed(
                                "La lecture s’est interrompue (${error.errorCodeName}).",
                            )
                }
            }
        }

    init {
        // Starts the first request; the tick loop below runs every second until viewModelScope is
        // cancelled.
        requestSession(SessionJob(startMs / 1000.0, null))
        viewModelScope.launch {
            while (isActive) {
                delay(1_000)
                tick()
            }
        }
    }

    /**
     * Coalesces requests: while one createSession call is in flight, new jobs only overwrite
     * desiredJob, and the loop runs the newest one next. Example: three seeks during one request
     * produce one more request, for the last seek.
     */
    private fun requestSession(job: SessionJob) {
        desiredJob = job
        if (sessionRequestRunning) return
        sessionRequestRunning = true
        viewModelScope.launch {
            try {
                while (true) {
                    val latest = desiredJob ?: break
                    desiredJob = null
                    val result = runCatching { createSession(latest) }
                    // A session created for an outdated job, or after close, is released at once
                    // instead of applied; on close the loop stops, otherwise it continues with the
                    // newer job.
                    if (desiredJob != null || closed) {
                        // Intention plus récente ou écran fermé : cette session est aussitôt libérée.
                        result.getOrNull()?.playback?.streamUrl?.let(::playbackSessionKey)?.let(::releaseOnServer)
                        if (closed) break
                    } else {
                        result.fold(
                            onSuccess = { applySession(it, latest) },
                            onFailure = { sessionFailed(it) },
                        )
                    }
                }
            } finally {
                // Runs on normal exit and on scope cancellation, so a later requestSession can
                // start a new loop.
                sessionRequestRunning = false
            }
        }
    }

    /**
     * Capabilities are computed on the Default dispatcher. A start below one second is sent as
     * null; larger values are rounded to milliseconds, e.g. 12.34567 becomes 12.346.
     */
    private suspend fun createSession(job: SessionJob): PlaybackSessionResponse {
        val capabilities = withContext(Dispatchers.Default) { app.capabilities() }
        val response =
            app.api.createPlaybackSession(
                PlaybackSessionRequest(
                    mediaId,
                    capabilities,
                    job.startSeconds.takeIf { it >= 1.0 }?.let { Math.round(it * 1000.0) / 1000.0 },
                    job.audioIndex,
                ),
            )
        val streamUrl = response.playback.streamUrl
        // Rejecting a URL without a session key here is what lets applySession use the non-null
        // assertion on playbackSessionKey; the ApiException reaches sessionFailed.
        if (!isOpaquePlaybackPath(streamUrl) || playbackSessionKey(streamUrl) == null) {
            throw ApiException(502, "invalid_stream_url")
        }
        return response
    }

    /**
     * Status 0 maps to the no-server message; other ApiExceptions use playbackFailure with the
     * error code, IO failures the connection message, and anything else playbackFailure(null).
     */
    private fun sessionFailed(error: Throwable) {
        phase =
            PlayerPhase.Failed(
                when (error) {
                    is ApiException ->
                        if (error.status == 0) "Aucun serveur configuré." else playbackFailure(error.code)
                    is IOException -> "Le serveur Evdevik ne répond pas. Vérifiez la connexion du téléviseur."
                    else -> playbackFailure(null)
                },
            )
    }

    private fun applySession(
        response: PlaybackSessionResponse,
        job: SessionJob,
    ) {
        // The previous key is captured before being overwritten and released only after the new
        // stream has been prepared.
        val previousKey = sessionKey
        val nextKey = playbackSessionKey(response.playback.streamUrl)!!
        session = response
        sessionKey = nextKey
        val nextTimeline = PlaybackTimeline(response)
        timeline = nextTimeline
        durationSeconds = nextTimeline.durationSeconds
        audioTracks = response.tracks.audio
        subtitleTracks = response.tracks.subtitles
        // Server-chosen index first, then the track flagged default, then the first track; null
        // when the session has no audio tracks.
        selectedAudio =
            response.playback.audioStreamIndex
                ?: response.tracks.audio.firstOrNull { it.default }?.index
                ?: response.tracks.audio.firstOrNull()?.index
        deliveryLabel =
            when (response.delivery) {
                "direct" -> "Lecture directe du fichier"
                "remux" -> "Flux adapté par le serveur : vidéo d’origine, son AAC stéréo"
                else -> "Vidéo convertie par le serveur (H.264, son AAC stéréo)"
            }
        // Only a transcode that the server does not mark realtime gets a warning; any other
        // delivery clears an earlier notice.
        notice =
            when {
                response.delivery == "transcode" && !response.realtime ->
                    "Conversion lourde pour le serveur : la lecture peut marquer des pauses."
                else -> null
            }
        reporter.attach(mediaId, nextKey, nextTimeline.durationSeconds)

        // Pending seek and side-loaded subtitle belong to the previous session and are dropped
        // before preparing the new stream.
        pendingSeek = null
        subtitle = null
        pendingSubtitleId = null
        // Prefers the timeline's initialSeekMs, then the job position mapped with no reachable
        // limit, then 0.
        val startMs =
            nextTimeline.initialSeekMs
                ?: nextTimeline.mediaPositionMs(job.startSeconds, Long.MAX_VALUE)
                ?: 0L
        // Reuses the existing player when there is one, so onStart's pre-built player and recovery
        // keep the same instance.
        val target = player ?: buildPlayer().also { player = it }
        // When the timeline's event flag is set, preparation starts at media position 0 instead of
        // startMs.
        prepare(target, if (nextTimeline.event) 0L else startMs)
        phase = PlayerPhase.Ready

        if (previousKey != null && previousKey != nextKey) releaseOnServer(previousKey)
        // Le sous-titre déjà choisi est réappliqué à la nouvelle session.
        selectedSubtitle?.let { index ->
            selectedSubtitle = null
            response.tracks.subtitles.firstOrNull { it.index == index }?.let(::selectSubtitle)
        }
    }

    /**
     * Returns null when there is no session or the stream URL cannot be made absolute; prepare
     * then leaves the player untouched.
     */
    private fun mediaItem(): MediaItem? {
        val current = session ?: return null
        val absolute = app.api.absolute(current.playback.streamUrl) ?: return null
        return evdevikMediaItem(absolute, current, subtitle)
    }

    private fun prepare(
        target: ExoPlayer,
        mediaPositionMs: Long,
    ) {
        val item = mediaItem() ?: return
        target.setMediaItem(item, mediaPositionMs)
        target.prepare()
        // Playback resumes after every prepare, even if the user had paused before a session
        // change.
        target.playWhenReady = true
    }

    private fun releaseOnServer(key: String?) {
        if (key == null) return
        // Portée de l'application : la libération aboutit même après la destruction du ViewModel.
        app.appScope.launch { runCatching { app.api.releasePlaybackSession(key) } }
    }

    private fun buildPlayer(): ExoPlayer = createEvdevikPlayer(context, app.mediaClient).also { it.addListener(listener) }

    /**
     * Called every second by the init loop; returns early until a player and a timeline exist.
     */
    private suspend fun tick() {
        val current = player ?: return
        val currentTimeline = timeline ?: return
        if (pendingSeek == null) {
            positionSeconds = currentTimeline.titleSeconds(current.currentPosition)
        }
        // isPlaying, pas playWhenReady : une lecture mise en attente par ExoPlayer pendant
        // un rebuffering ne doit pas fabriquer du temps de visionnage.
        if (current.isPlaying) reporter.tick(positionSeconds)
    }

    internal fun flushProgress() {
        // The position is read before launching, so the report carries the value at call time, not
        // a later one.
        val seconds = positionSeconds
        viewModelScope.launch { reporter.flush(seconds) }
    }

    fun togglePlay() {
        val current = player ?: return
        // After the end the title restarts from 0, which may itself request a new session when 0
        // is not reachable in the current stream.
        if (current.playbackState == Player.STATE_ENDED) {
            seekTo(0.0)
            current.play()
        } else {
            current.playWhenReady = !current.playWhenReady
        }
    }

    fun seekBy(deltaSeconds: Double) {
        // Builds on pendingSeek so repeated presses add up while a session is pending: pending 300
        // plus 10 targets 310.
        seekTo((pendingSeek ?: positionSeconds) + deltaSeconds)
    }

    fun seekTo(titleSeconds: Double) {
        val current = player ?: return
        val currentTimeline = timeline ?: return
        // Clamped to [0, duration − 1]; with duration 3600 a target of 3700 becomes 3599, and a
        // duration under one second clamps to 0.
        val clamped =
            durationSeconds?.let { titleSeconds.coerceIn(0.0, (it - 1).coerceAtLeast(0.0)) }
                ?: titleSeconds.coerceAtLeast(0.0)
        // The player's duration when known, otherwise the buffered position, is the reachable
        // limit passed to mediaPositionMs; a null result means the target is outside it.
        val buffered = if (current.duration != C.TIME_UNSET) current.duration else current.bufferedPosition
        val mediaMs = currentTimeline.mediaPositionMs(clamped, buffered)
        positionSeconds = clamped
        if (mediaMs != null) {
            pendingSeek = null
            seekJob?.cancel()
            // A reachable target cancels any debounced session request and seeks inside the
            // current stream.
            current.seekTo(mediaMs)
            return
        }
        // Position hors d'atteinte : nouvelle session après une courte attente qui regroupe les appuis.
        pendingSeek = clamped
        seekJob?.cancel()
        seekJob =
            viewModelScope.launch {
                // Each press cancels the previous job, so only a press followed by 700 ms without
                // another seek requests a session.
                delay(700)
                phase = PlayerPhase.Preparing
                requestSession(SessionJob(clamped, selectedAudio))
            }
    }

    fun selectAudio(track: PlaybackAudioTrack) {
        val current = session ?: return
        if (track.index == selectedAudio) return
        val exo = player
        val rendererGroups =
            exo?.currentTracks?.groups?.filter { it.type == C.TRACK_TYPE_AUDIO }.orEmpty()
        // Position of the track in the server's list, used directly as an index into the player's
        // audio groups.
        val rendererPosition = current.tracks.audio.indexOfFirst { it.index == track.index }
        // Changement local seulement en lecture directe, quand le lecteur expose autant de groupes
        // audio que le serveur annonce de pistes ; sinon nouvelle session avec la piste choisie.
        if (current.delivery == "direct" && exo != null &&
            rendererGroups.size == current.tracks.audio.size && rendererPosition >= 0
        ) {
            exo.trackSelectionParameters =
                exo.trackSelectionParameters.buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(
                            rendererGroups[rendererPosition].mediaTrackGroup,
                            0,
                        ),
                    ).build()
            // Updated only here on the local path; otherwise applySession sets it from the new
            // session's response.
            selectedAudio = track.index
            return
        }
        phase = PlayerPhase.Preparing
        // Requests a new session at the current position carrying the chosen server audio index.
        requestSession(SessionJob(positionSeconds, track.index))
    }

    fun selectSubtitle(track: PlaybackSubtitleTrack?) {
        val exo = player
        if (track == null) {
            // Turning subtitles off also cancels any subtitle still awaited by onTracksChanged and
            // disables the text type in the player.
            selectedSubtitle = null
            pendingSubtitleId = null
            exo?.let {
                it.trackSelectionParameters =
                    it.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
            }
            return
        }
        val path = track.url
        if (track.text && path != null) {
            // Without a current session there is nothing to fetch; the key is captured so a result
            // arriving after a session change is discarded.
            val key = sessionKey ?: return
            notice = "Préparation des sous-titres…"
            viewModelScope.launch {
                try {
                    // fetchSubtitle patiente tant que le serveur n'a pas fini de préparer la piste.
                    val vtt = fetchSubtitle(path)
                    if (sessionKey != key) return@launch
                    subtitleDir.mkdirs()
                    // Naming files by session key and track index keeps files from different
                    // sessions and tracks apart.
                    val file = File(subtitleDir, "$key-${track.index}.vtt")
                    withContext(Dispatchers.IO) { file.writeText(vtt) }
                    val id = subtitleTrackId(track.index)
                    subtitle =
                        MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(file))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(track.language)
                            .setLabel(
                                TrackLabels.subtitle(
                                    track.language,
                                    track.title,
                                    track.forced,
                                    true,
                                ),
                            )
                            .setId(id)
                            .build()
                    pendingSubtitleId = id
                    selectedSubtitle = track.index
                    notice = null
                    // Re-preparing at the current position rebuilds the media item with the new
                    // subtitle configuration; onTracksChanged then selects it.
                    player?.let { prepare(it, it.currentPosition) }
                } catch (_: Exception) {
                    // Failures from an older session are silent; only the current session shows
                    // the error notice.
                    if (sessionKey == key) {
                        notice = "Les sous-titres n’ont pas pu être préparés par le serveur."
                    }
                }
            }
        } else {
            // Tracks without text or without a URL only produce this notice; the current selection
            // is unchanged.
            notice = "Ces sous-titres sont des images (PGS, DVD) : le serveur ne les convertit pas, ils ne peuvent pas être affichés."
        }
    }

    // 200 avec contenu => VTT ; toute autre réponse => nouvel essai toutes les 2 s, pendant 90 s au plus.
    private suspend fun fetchSubtitle(path: String): String {
        val deadline = System.currentTimeMillis() + 90_000
        while (true) {
            val (status, body) = app.api.subtitle(path)
            if (status == 200 && body != null) return body
            // The deadline is checked only after a failed attempt, so the last request can start
            // up to 2 seconds past 90 s.
            if (System.currentTimeMillis() > deadline) throw IOException("subtitle_timeout")
            delay(2_000)
        }
    }

    fun retry() {
        phase = PlayerPhase.Preparing
        val current = player
        // With a session and player still present, the same stream is prepared again at the
        // current position and automatic recovery is re-armed; otherwise a new session is
        // requested.
        if (session != null && current != null && sessionKey != null) {
            recoveredAt = 0
            val mediaMs = timeline?.mediaPositionMs(positionSeconds, Long.MAX_VALUE) ?: 0L
            prepare(current, mediaMs)
            phase = PlayerPhase.Ready
        } else {
            requestSession(SessionJob(positionSeconds, selectedAudio))
        }
    }

    fun onStop() {
        val current = player ?: return
        // The position is read from the player before it is released, so the flush and a later
        // onStart use the real stopping point.
        timeline?.let { positionSeconds = it.titleSeconds(current.currentPosition) }
        flushProgress()
        // The listener is removed before release so no callback fires on a released player.
        current.removeListener(listener)
        current.release()
        player = null
        playing = false
        stoppedAt = System.currentTimeMillis()
    }

    fun onStart() {
        // Nothing to resume when closed, already resumed, sessionless or failed.
        if (closed || player != null || session == null || phase is PlayerPhase.Failed) return
        // Après une longue absence, la session serveur a pu expirer : on en redemande une
        // à la position courante.
        if (System.currentTimeMillis() - stoppedAt > 15 * 60 * 1000) {
            phase = PlayerPhase.Preparing
            // The player is built before the request so applySession reuses it rather than
            // building a second one.
            player = buildPlayer()
            requestSession(SessionJob(positionSeconds, selectedAudio))
            return
        }
        val resumed = buildPlayer()
        player = resumed
        // Resumes the same session at the saved title position mapped with no reachable limit.
        val resumePosition = timeline?.mediaPositionMs(positionSeconds, Long.MAX_VALUE) ?: 0L
        prepare(resumed, resumePosition)
    }

    fun close() {
        // Guards against running twice, since close can be called directly and again from
        // onCleared.
        if (closed) return
        closed = true
        val current = player
        if (current != null) timeline?.let { positionSeconds = it.titleSeconds(current.currentPosition) }
        // Position and key are captured before the player is released and before launching the
        // coroutine.
        val seconds = positionSeconds
        val key = sessionKey
        // Runs on the application scope, so the final flush, detach and release still happen after
        // viewModelScope is cancelled.
        app.appScope.launch {
            runCatching { reporter.flush(seconds) }
            reporter.detach()
            key?.let { runCatching { app.api.releasePlaybackSession(it) } }
        }
        current?.removeListener(listener)
        current?.release()
        player = null
        // Les fichiers de sous-titres sont servis à ExoPlayer depuis le disque : on les
        // efface après libération du joueur, pas avant.
        subtitleDir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Ends the session when the ViewModel is cleared; the closed flag makes this a no-op after an
     * explicit close.
     */
    override fun onCleared() = close()
}
