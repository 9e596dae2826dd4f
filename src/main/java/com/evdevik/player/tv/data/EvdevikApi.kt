package com.evdevik.player.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client HTTP du serveur Evdevik. Chaque chemin est résolu sur l’origine que l’authentification
 * tient au moment de l’appel ; les appels tournent sur Dispatchers.IO. Une réponse hors 2xx lève
 * ApiException.from(response) ; sans origine, ApiException(0, null).
 */
class EvdevikApi(
    private val client: OkHttpClient,
    private val origin: () -> HttpUrl?,
) {
    suspend fun library(): ItemList<LibraryItem> = get(url("/api/library"), ItemList.serializer(LibraryItem.serializer()))

    suspend fun search(query: String, source: String, type: String?): SearchResponse {
        val url = url("/api/search").newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("source", source)
            .apply { if (type != null) addQueryParameter("type", type) }
            .build()
        return get(url, SearchResponse.serializer())
    }

    suspend fun media(id: Long): MediaDetail = get(url("/api/media/$id"), MediaDetail.serializer())

    suspend fun history(): ItemList<HistoryEntry> = get(url("/api/history"), ItemList.serializer(HistoryEntry.serializer()))

    suspend fun favorites(): MediaIds = get(url("/api/favorites"), MediaIds.serializer())

    suspend fun featured(): MediaIds = get(url("/api/featured"), MediaIds.serializer())

    suspend fun addFavorite(id: Long) {
        send("PUT", url("/api/favorites/$id"), ByteArray(0).toRequestBody(null))
    }

    suspend fun removeFavorite(id: Long) {
        send("DELETE", url("/api/favorites/$id"))
    }

    suspend fun episodes(seasonId: Long): ItemList<EpisodeItem> =
        get(url("/api/seasons/$seasonId/episodes"), ItemList.serializer(EpisodeItem.serializer()))

    suspend fun downloadBoard(limit: Int, offset: Int): DownloadBoard {
        val url = url("/api/downloads").newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
        return get(url, DownloadBoard.serializer())
    }

    suspend fun searchSources(): SearchSources = get(url("/api/search/sources"), SearchSources.serializer())

    suspend fun createDownload(request: CreateDownloadRequest): DownloadJob =
        post("/api/downloads", CreateDownloadRequest.serializer(), request, DownloadJob.serializer())

    suspend fun createPlaybackSession(request: PlaybackSessionRequest): PlaybackSessionResponse =
        post("/api/playback/sessions", PlaybackSessionRequest.serializer(), request, PlaybackSessionResponse.serializer())

    suspend fun releasePlaybackSession(key: String) {
        send("DELETE", url("/api/playback/sessions/$key"))
    }

    suspend fun reportProgress(event: ProgressEvent) {
        send("POST", url("/api/playback/progress"), json(ProgressEvent.serializer(), event))
    }

    /** Statut HTTP et corps, sans lever d’exception : 202 tant que le serveur prépare la piste. */
    suspend fun subtitle(path: String): Pair<Int, String?> {
        val url = url(path)
        return withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body?.string() }
        }
    }

    /** URL absolue d’un chemin du serveur ; null pour un chemin vide ou sans origine. */
    fun absolute(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { origin()?.resolve(it)?.toString() }

    private fun url(path: String): HttpUrl = origin()?.resolve(path) ?: throw ApiException(0, null)

    private fun <T> json(serializer: KSerializer<T>, value: T): RequestBody =
        evdevikJson.encodeToString(serializer, value).toRequestBody(AuthManager.JSON)

    private suspend fun <T> get(url: HttpUrl, serializer: KSerializer<T>): T =
        evdevikJson.decodeFromString(serializer, send("GET", url))

    private suspend fun <T, R> post(path: String, inSerializer: KSerializer<T>, value: T, outSerializer: KSerializer<R>): R =
        evdevikJson.decodeFromString(outSerializer, send("POST", url(path), json(inSerializer, value)))

    private suspend fun send(method: String, url: HttpUrl, body: RequestBody? = null): String =
        withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(url).method(method, body).build()).execute().use { response ->
                if (!response.isSuccessful) throw ApiException.from(response)
                response.body?.string().orEmpty()
            }
        }
}
