package com.evdevik.player.tv.ui.screens

import com.evdevik.player.tv.data.MediaDetail
import com.evdevik.player.tv.domain.Entry

/** Données nécessaires à la fiche d’un titre. */
data class DetailData(val entry: Entry, val detail: MediaDetail)
