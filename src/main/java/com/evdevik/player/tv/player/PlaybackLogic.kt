/*
 * Pure helpers for playback: they pull a session key out of stream or HLS URLs, check playback
 * paths, label decoded resolutions and map server error codes to French messages.
 */
package com.evdevik.player.tv.player

/**
 * The key is the run of at least 20 URL-safe characters right after stream/ or hls/, and it must
 * end at a slash or at the end of the string.
 */
fun playbackSessionKey(streamUrl: String): String? =
    Regex("""/api/playback/(?:stream|hls)/([A-Za-z0-9_-]{20,})(?:/|$)""")
        .find(streamUrl)?.groupValues?.get(1)

fun isOpaquePlaybackPath(path: String): Boolean {
    // Dots are allowed in the path, but any ".." is rejected, and at least one segment must be a
    // long opaque token.
    if (!Regex("""/api/playback/[A-Za-z0-9_./-]+""").matches(path)
        || path.contains("..")
    ) {
        return false
    }
    return path.split('/').any {
        Regex("""[A-Za-z0-9_-]{20,}""").matches(it)
    }
}

/**
 * Either dimension can raise the label, so 1920x800 gives 1080p. Below 720p the height is used as
 * it is, so 640x360 gives 360p.
 */
fun decodedResolutionLabel(width: Int, height: Int): String? = when {
    width <= 0 || height <= 0 -> null
    width >= 3_800 || height >= 2_100 -> "4K"
    width >= 2_500 || height >= 1_400 -> "1440p"
    width >= 1_800 || height >= 1_000 -> "1080p"
    width >= 1_200 || height >= 700 -> "720p"
    else -> "${height}p"
}

fun playbackFailure(code: String?): String = when (code) {
    "media_not_found" -> "Ce fichier n’est plus disponible sur le serveur."
    "media_file_unavailable" ->
        "Le fichier a été déplacé ou n’est plus accessible."
    "media_not_playable" -> "Ce fichier ne dispose pas d’une piste vidéo lisible."
    "media_probe_unavailable" ->
        "Les informations du fichier sont insuffisantes pour le lire."
    "audio_track_unavailable" -> "Cette piste audio n’existe pas dans le fichier."
    "track_selection_unavailable" -> "Cette combinaison de pistes n’est pas disponible."
    "transcoder_unavailable" -> "Le transcodeur n’est pas installé sur le serveur."
    "transcode_start_timeout" ->
        "La préparation du flux vidéo a mis trop longtemps à démarrer."
    "transcode_capacity_reached" ->
        "Le serveur de lecture est occupé : deux conversions sont déjà en cours. Réessayez plus tard."
    "transcode_failed" -> "La préparation du flux vidéo a échoué."
    else -> "Impossible de préparer la lecture. Réessayez."
}
