/*
 * Reads and writes InstitutionIdAsParam as a JSON object with a single InstitutionId key. fromJson
 * accepts that key anywhere among others, skips unknown keys, and fails if the id is null or
 * missing. toJson writes just the one key.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InstitutionIdAsParamJsonAdapter(
        moshi: Moshi
) : JsonAdapter<InstitutionIdAsParam>() {
    /**
     * Matching is exact and case-sensitive, so "institutionId" gives -1 and is skipped, which
     * leaves the id missing.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("InstitutionId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "InstitutionId")

    override fun toString(): String = "GeneratedJsonAdapter(InstitutionIdAsParam)"

    override fun fromJson(reader: JsonReader): InstitutionIdAsParam {
        // Stays null until the key is read; if it is still null after the object closes, the read
        // fails.
        var InstitutionId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                0 -> InstitutionId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'InstitutionId' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return InstitutionIdAsParam(
                InstitutionId = InstitutionId ?: throw JsonDataException("Required property 'InstitutionId' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: InstitutionIdAsParam?) {
        // A null value is rejected instead of being written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("InstitutionId")
        intAdapter.toJson(writer, value.InstitutionId)
        writer.endObject()
    }
}
