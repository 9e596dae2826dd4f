package com.evdevik.player.tv.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.data.DownloadBoard
import kotlinx.coroutines.delay

class DownloadsViewModel(private val app: AppContainer) : ViewModel() {

    var board by mutableStateOf<Load<DownloadBoard>>(Load.Loading)
        private set

    suspend fun refresh() {
        board = try {
            Load.Ready(app.api.downloadBoard(50, 0))
        } catch (e: Exception) {
            // Keeps a board already shown so a failed refresh does not blank the screen; only a
            // first load ends in Failed.
            if (board is Load.Ready) board
            else Load.Failed("Les téléchargements n’ont pas pu être chargés.")
        }
    }

    /** Rafraîchit le tableau puis attend [nextDelayMs], sans fin : l'écran l'annule en passant sous STARTED. */
    suspend fun collectDownloads() {
        while (true) {
            refresh()
            delay(nextDelayMs())
        }
    }

    /** Délai avant le prochain rafraîchissement : plus court quand un téléchargement est en cours, en attente ou bloqué. */
    fun nextDelayMs(): Long {
        val items = (board as? Load.Ready<DownloadBoard>)?.value?.items.orEmpty()
        val progressing = items.any { it.status == "downloading" || it.status == "queued" || it.status == "stalled" }
        // One "queued" item gives 10 s; an empty or never-loaded board gives 30 s.
        return if (progressing) 10_000L else 30_000L
    }
}
