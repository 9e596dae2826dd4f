// Stands in for the media of the self-hosted Evdevik server: the stream of a title (a silent WAV of
// its length, written as it is read, with byte ranges for seeking), its WebVTT subtitles and plain
// placeholder posters and backdrops.
package com.evdevik.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

internal object StubMedia {
    private const val RATE = 8_000
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** 16-bit mono PCM at 8 kHz; a Range header (bytes=START- or START-END) gives a 206 part. */
    fun wav(seconds: Double, range: String?): Reply {
        val data = (seconds.coerceAtLeast(1.0) * RATE).toLong() * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((36 + data).toInt()); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.toInt())
        }.array()
        val total = 44 + data
        val asked = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        val start = asked?.groupValues?.get(1)?.toLong() ?: 0L
        val end = asked?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        if (start >= total || start > end) throw ApiError(416, "range_not_satisfiable")
        val headers = mutableMapOf("Accept-Ranges" to "bytes")
        if (asked != null) headers["Content-Range"] = "bytes $start-$end/$total"
        return Reply(if (asked != null) 206 else 200, "audio/wav", end - start + 1, headers) { out ->
            val silence = ByteArray(65_536)
            var position = start
            while (position <= end) {
                val count = if (position < 44) minOf(44 - position, end - position + 1).toInt() else minOf(silence.size.toLong(), end - position + 1).toInt()
                if (position < 44) out.write(header, position.toInt(), count) else out.write(silence, 0, count)
                position += count
            }
        }
    }

    /** A cue every 10 s over the first ten minutes of the stream, naming the title time it stands at. */
    fun vtt(title: String, language: String?, offsetSeconds: Double): String = buildString {
        append("WEBVTT\n\n")
        for (cue in 0 until 60) {
            val at = cue * 10L
            val titleTime = (offsetSeconds + at).toLong()
            append("${clock(at + 1)} --> ${clock(at + 6)}\n")
            append("$title · ${language ?: "und"} · %d:%02d:%02d\n\n".format(titleTime / 3600, titleTime / 60 % 60, titleTime % 60))
        }
    }

    private fun clock(seconds: Long) = "%02d:%02d:%02d.000".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

    /** A plain gradient in a colour of the id: 2:3 for posters, 16:9 for backdrops. */
    fun png(id: Long, poster: Boolean): ByteArray = images.getOrPut("$id-$poster") {
        val (width, height) = if (poster) 120 to 180 else 320 to 180
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val hue = (id * 0.618034f) % 1f
        for (y in 0 until height) {
            val rgb = Color.HSBtoRGB(hue, 0.55f, 0.75f - 0.5f * y / height)
            for (x in 0 until width) image.setRGB(x, y, rgb)
        }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
