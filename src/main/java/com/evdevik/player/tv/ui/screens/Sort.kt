/*
 * Sort orders offered by the screens, each with its French display label.
 */
package com.evdevik.player.tv.ui.screens

enum class Sort(val label: String) { Title("Titre"), Recent("Ajout récent"), Year("Année") }
