package com.evdevik.player.tv.ui.screens

/** État de chargement d’un écran. */
sealed interface Load<out T> {
    /**
     * Nothing with out T lets Loading and Failed stand for any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: String) : Load<Nothing>
}
