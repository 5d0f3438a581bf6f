/*
 * Reads and writes RemoveEmergencyContactParams as a JSON object with userId and contactId. Both
 * are required non-null ints that share one int adapter. Unknown names are skipped, and the fields
 * may come in any order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("unused")
class RemoveEmergencyContactParamsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemoveEmergencyContactParams>() {
    /**
     * Indexes 0 and 1 here are the branch numbers in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId", "contactId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "userId")

    /**
     * A JSON null for either id throws at once, a missing name throws after the object closes, and
     * a repeated name keeps its last value.
     */
    override fun fromJson(reader: JsonReader): RemoveEmergencyContactParams {
        var userId: Int? = null
        var contactId: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'userId' was null at ${reader.path}")
                1 -> contactId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'contactId' was null at ${reader.path}")
                -1 -> {
                    // Drops an unknown key and its entire value so that extra fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return RemoveEmergencyContactParams(
            userId = userId ?: throw JsonDataException("Required property 'userId' missing at ${reader.path}"),
            contactId = contactId ?: throw JsonDataException("Required property 'contactId' missing at ${reader.path}")
        )
    }

    /**
     * Null input throws, so wrap this adapter with nullSafe() to write null. Both ids are written
     * on every call.
     */
    override fun toJson(writer: JsonWriter, value: RemoveEmergencyContactParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("userId")
        intAdapter.toJson(writer, value.userId)
        writer.name("contactId")
        intAdapter.toJson(writer, value.contactId)
        writer.endObject()
    }

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("RemoveEmergencyContactParams").append(')')
    }
}
