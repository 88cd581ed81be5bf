/*
 * JSON input is read as a raw element and its primitive content is kept verbatim, while other
 * formats and all encoding go through plain strings.
 */
package com.quatadex.agent.inbox.ilink

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads iLink uint64 ids from their raw JSON literal into string form, so no precision
 * is lost to numeric parsing.
 */
internal object LosslessIdSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LosslessId", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        if (decoder is JsonDecoder) {
            // Both a quoted string and a bare number literal yield their text as written, so
            // 18446744073709551615 stays exact, while arrays or objects throw.
            return when (val element = decoder.decodeJsonElement()) {
                is JsonPrimitive -> element.content
                else -> throw SerializationException("Expected JSON primitive for uint64 id, got $element")
            }
        }
        return decoder.decodeString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        // Output is always a JSON string, so an id read as a bare number is written back quoted.
        encoder.encodeString(value)
    }
}
