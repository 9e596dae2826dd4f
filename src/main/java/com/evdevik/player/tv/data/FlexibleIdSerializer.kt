package com.evdevik.player.tv.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** An id given as a JSON number (42) or string ("42"); always written back as a number. */
object FlexibleIdSerializer : KSerializer<Long> {
    override val descriptor = PrimitiveSerialDescriptor("FlexibleId", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long =
        (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive.content.toLong()

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
}
