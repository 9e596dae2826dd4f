/*
 * Reads the device's decoder list to build the client's video capabilities, and turns them into a
 * French summary for display. H.264 is reported when any decoder supports it or when the list
 * cannot be read. HEVC counts only hardware decoders and only when the caller allows it. Main10 is
 * looked for only among those HEVC decoders.
 */
package com.evdevik.player.tv.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.evdevik.player.tv.data.ClientCapabilities

object DeviceCapabilities {
    fun detect(hevcAllowed: Boolean): ClientCapabilities {
        val decoders = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filterNot(MediaCodecInfo::isEncoder)
        } catch (e: RuntimeException) {
            emptyList()
        }
        val h264 = decoders.any { it.supports(MediaFormat.MIMETYPE_VIDEO_AVC) } ||
            // Assume H.264 when no decoder list could be read.
            decoders.isEmpty()
        val hevc = if (hevcAllowed) {
            decoders.filter {
                it.supports(MediaFormat.MIMETYPE_VIDEO_HEVC) && it.isHardware()
            }
        } else {
            emptyList()
        }
        // If the capabilities query for a decoder throws, that decoder is treated as lacking
        // Main10 and detection carries on.
        val hevcMain10 = hevc.any { info ->
            try {
                info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                    .profileLevels
                    .any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
            } catch (e: Throwable) {
                false
            }
        }

        return ClientCapabilities(
            h264 = h264,
            hevc = hevc.isNotEmpty(),
            hevcMain10 = hevcMain10,
        )
    }

    /**
     * With neither h264 nor hevc set, the joined string is empty and the fallback text is
     * returned.
     */
    fun describe(capabilities: ClientCapabilities): String = buildList {
        if (capabilities.h264) add("H.264")
        if (capabilities.hevc)
            add(
                if (capabilities.hevcMain10) "HEVC (10 bits compris)"
                else "HEVC 8 bits"
            )
    }.joinToString(", ").ifEmpty { "aucun décodeur vidéo déclaré" }

    private fun MediaCodecInfo.supports(mime: String) = supportedTypes.any {
        it.equals(mime, ignoreCase = true)
    }

    /**
     * Below API 29 there is no hardware flag, so software decoders are recognised by name prefix
     * or a ".sw." segment, and every other decoder counts as hardware.
     */
    private fun MediaCodecInfo.isHardware() = if (Build.VERSION.SDK_INT >= 29) {
        isHardwareAccelerated
    } else {
        val normalized = name.lowercase()
        !normalized.startsWith("omx.google.") &&
            !normalized.startsWith("c2.android.") &&
            !normalized.contains(".sw.")
    }
}
