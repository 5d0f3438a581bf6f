/*
 * Reads and writes GuestResponse as a JSON object with the keys success and institutionId through
 * Moshi. fromJson walks the object's keys and hands each known value to a Boolean or Int adapter
 * from the supplied Moshi. It constructs the result after endObject. toJson writes the same two
 * keys in declaration order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GuestResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GuestResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success", "institutionId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "success")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "institutionId")

    /**
     * The number only presizes the builder; the text reads GeneratedJsonAdapter(GuestResponse).
     */
    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("GuestResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): GuestResponse {
        var success: Boolean? = null
        var institutionId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a known key fails immediately, with the reader path in
                // the message, instead of being treated as absent.
                0 -> success = booleanAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'success' was null at ${reader.path}")
                1 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"success":true} reaches this point with institutionId still null and
        // throws the missing-property error for institutionId.
        return GuestResponse(
                success = success ?: throw JsonDataException(
                        "Required property 'success' missing at ${reader.path}"),
                institutionId = institutionId ?: throw JsonDataException(
                        "Required property 'institutionId' missing at ${reader.path}")
            )
    }

    override fun toJson(writer: JsonWriter, value_: GuestResponse?) {
        // Null input is rejected here; a caller that needs to write null must wrap this adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("institutionId")
        intAdapter.toJson(writer, value_.institutionId)
        writer.endObject()
    }
}
