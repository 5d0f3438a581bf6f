/*
 * Converts SafetyTimerResponse to and from JSON, with sessionId required and timerId optional.
 * fromJson collects both keys in any order. It then builds the model from sessionId alone and
 * copies in timerId only if that key was read. toJson always writes both keys.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SafetyTimerResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SafetyTimerResponse>() {
    /**
     * Index 0 is sessionId and index 1 is timerId, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "timerId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "sessionId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "timerId")

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("SafetyTimerResponse")
        append(')')
    }

    override fun fromJson(reader: JsonReader): SafetyTimerResponse {
        var sessionId: String? = null
        var timerId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> sessionId = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")
                // Explicit nulls fail at once, even for the optional timerId, so an omitted
                // timerId and a null timerId are handled differently.
                1 -> timerId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'timerId' was null at ${reader.path}")
            }
        }
        reader.endObject()
        val result = SafetyTimerResponse(
                sessionId = sessionId ?: throw
                JsonDataException("Required property 'sessionId' missing at ${reader.path}")
        )
        // Example: {"sessionId":"s1"} yields timerId 0 from the constructor default, while
        // {"sessionId":"s1","timerId":7} yields 7. The copy step lets the default apply only when
        // the key was missing.
        return result.copy(
                timerId = timerId ?: result.timerId
        )
    }

    override fun toJson(writer: JsonWriter, value: SafetyTimerResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are written on every call, so a default timerId of 0 appears in the output as
        // 0.
        writer.beginObject()
        writer.name("sessionId")
        stringAdapter.toJson(writer, value.sessionId)
        writer.name("timerId")
        intAdapter.toJson(writer, value.timerId)
        writer.endObject()
    }
}
