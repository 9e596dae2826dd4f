/*
 * Enumerates three filter choices, each carrying the French text shown for it.
 */
package com.evdevik.player.tv.ui.screens

enum class Filter(val label: String) {
    All("Tous"),
    Available("Disponibles"),
    Missing("À télécharger"),
}
