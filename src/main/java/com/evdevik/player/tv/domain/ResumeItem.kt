package com.evdevik.player.tv.domain

/** One populated Continue Watching card after local availability and series
 *  resolution have been applied. */
data class ResumeItem(
    val mediaId: Long,
    val entry: Entry,
    /** Null = a reprendre un film ; set = "S02E05" for a series card. */
    val episodeLabel: String?,
    /** Resume position in seconds. */
    val position: Double,
    val duration: Double,
    val progress: Float,
)
