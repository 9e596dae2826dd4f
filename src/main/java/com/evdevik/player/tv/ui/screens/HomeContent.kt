package com.evdevik.player.tv.ui.screens

import com.evdevik.player.tv.data.HistoryEntry
import com.evdevik.player.tv.domain.Entry
import com.evdevik.player.tv.domain.HomeRow

/** Données assemblées pour l’accueil. */
data class HomeContent(
    val slides: List<Entry>,
    val rows: List<HomeRow>,
    val favorites: List<Long>,
    val history: List<HistoryEntry>,
)
