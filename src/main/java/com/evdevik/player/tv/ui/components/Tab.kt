/*
 * Six tabs, each paired with a French display label string.
 */
package com.evdevik.player.tv.ui.components

enum class Tab(val label: String) {
    Home("Accueil"), Movies("Films"), Series("Séries"),
    Search("Recherche"), Downloads("Téléchargements"), Settings("Réglages"),
}
