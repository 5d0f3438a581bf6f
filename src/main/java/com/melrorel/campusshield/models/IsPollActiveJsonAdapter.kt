/*
 * Converts IsPollActive to and from a one-key JSON object through a shared Boolean adapter. The
 * property has no default, so a missing key fails once the object has been read, and unknown keys
 * are skipped.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class IsPollActiveJsonAdapter(
    moshi: Moshi
) : JsonAdapter<IsPollActive>() {
    private val options: JsonReader.Options = JsonReader.Options.of("isActive")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "isActive")

    /**
     * Two cases throw JsonDataException with different messages: an explicit JSON null fails
     * inside the loop, and an absent key fails after endObject. A repeated key keeps its last
     * value.
     */
    override fun fromJson(reader: JsonReader): IsPollActive {
        var isActive: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    isActive = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'isActive' was null at ${reader.path}")
                }
                -1 -> {
                    // The unmatched name is consumed first, then its value, however deeply nested.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return IsPollActive(
            isActive = isActive ?: throw JsonDataException(
                    "Required property 'isActive' missing at ${reader.path}")
        )
    }

    /**
     * A null value throws unless the adapter is wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: IsPollActive?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("isActive")
        booleanAdapter.toJson(writer, value.isActive)
        writer.endObject()
    }

    /**
     * The capacity of 40 exceeds the 34 characters produced.
     */
    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("IsPollActive").append(')') }
}
