package com.evdevik.player.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single download job. */
@Serializable
data class DownloadJob(
    @SerialName("job_id") val jobId: String,
    val state: String? = null,
    @SerialName("engine_name") val engineName: String? = null,
)
