package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One job of the download board. job_id and status are required; progress runs from 0 to 1.
 */
@Serializable
data class BoardItem(
    @SerialName("job_id") val jobId: String,
    val status: String,
    val title: String? = null,
    val year: Int? = null,
    @SerialName("media_item_id") val mediaItemId: Long? = null,
    val progress: Double? = null,
    @SerialName("eta_seconds") val etaSeconds: Long? = null,
)
