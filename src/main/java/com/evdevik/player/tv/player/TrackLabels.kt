/*
 * Builds French display labels for audio and subtitle tracks: audio and subtitle join a language
 * name, an optional title and extra notes with " · ", falling back to "Langue inconnue" when
 * language returns null. language lowercases the code before the lookup, so letter case does not
 * matter.
 */
package com.evdevik.player.tv.player

import java.util.Locale

/** User-facing track labels, in French. */
object TrackLabels {

    /**
     * Several codes can map to one name; a code not listed here comes back uppercased, so "sv"
     * gives "SV".
     */
    private val languages = mapOf(
        "fre" to "Français", "fra" to "Français", "fr" to "Français",
        "eng" to "Anglais", "en" to "Anglais",
        "ger" to "Allemand", "deu" to "Allemand", "de" to "Allemand",
        "spa" to "Espagnol", "es" to "Espagnol",
        "ita" to "Italien", "it" to "Italien",
        "jpn" to "Japonais", "ja" to "Japonais",
        "por" to "Portugais", "dut" to "Néerlandais", "nld" to "Néerlandais",
        "kor" to "Coréen", "chi" to "Chinois", "zho" to "Chinois",
        "rus" to "Russe", "ara" to "Arabe",
    )

    /**
     * Label for an ISO 639-1/2 code: the language name when known, otherwise the
     * uppercased code.
     */
    fun language(code: String?): String? {
        if (code == null) return null
        val key = code.lowercase(Locale.ROOT)
        return languages[key] ?: key.uppercase(Locale.ROOT)
    }

    /** "Français · AAC stéréo" style. */
    fun audio(language: String?, title: String?, codec: String?, channels: Int?): String {
        val parts = buildList {
            add(language(language) ?: "Langue inconnue")
            // The title is dropped when it only repeats the raw language code, ignoring case:
            // title "ENG" with language "eng" is left out.
            title?.trim()?.takeIf { it.isNotEmpty() && !it.equals(language, ignoreCase = true) }
                ?.let { add(it) }
            // Codec and channel label share one segment, so "aac" with 2 gives "AAC stéréo"; if
            // both are null, the segment is omitted.
            val technical = listOfNotNull(codec?.uppercase(Locale.ROOT), channels?.let(::channelLabel))
                .joinToString(" ")
            if (technical.isNotEmpty()) add(technical)
        }
        return parts.joinToString(" · ")
    }

    fun subtitle(language: String?, title: String?, forced: Boolean, text: Boolean): String {
        val parts = buildList {
            add(language(language) ?: "Langue inconnue")
            title?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            if (forced) add("forcés")
            if (!text) add("image, non affichable")
        }
        return parts.joinToString(" · ")
    }

    private fun channelLabel(channels: Int) = when (channels) {
        1 -> "mono"
        2 -> "stéréo"
        6 -> "5.1"
        8 -> "7.1"
        else -> "$channels canaux"
    }
}
