/*
 * Wraps a join code in an inline value class and serializes it as a bare JSON string, so it reads
 * and writes like a plain String instead of an object with a value field.
 */
package io.elrorio.internal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The code that identifies an event or a channel.
 */
@JvmInline
value class JoinCode(val value: String)

/**
 * Writes a join code as a plain JSON string.
 */
object JoinCodeSerializer : KSerializer<JoinCode> {
    /**
     * The STRING primitive kind tells formats to expect a single string value.
     */
    override val descriptor = PrimitiveSerialDescriptor("JoinCode", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: JoinCode) = encoder.encodeString(value.value)

    override fun deserialize(decoder: Decoder) = JoinCode(decoder.decodeString())
}
