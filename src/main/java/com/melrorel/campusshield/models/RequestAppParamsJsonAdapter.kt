/*
 * Converts RequestAppParams to and from a JSON object that holds one integer field, institutionId.
 * fromJson scans the object's names, keeps the institutionId value and skips any other name
 * together with its value. It throws JsonDataException if that value is null or the field never
 * appears. toJson writes the same single field and rejects a null object.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RequestAppParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RequestAppParams>() {
    /**
     * Index 0 in fromJson's when maps to institutionId, and selectName returns -1 for any name not
     * in this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "institutionId")


    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("RequestAppParams")
            append(')')
        }

    override fun fromJson(reader: JsonReader): RequestAppParams {
        var institutionId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value, so
                // {"institutionId":1,"institutionId":2} yields 2.
                0 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RequestAppParams(
            institutionId = institutionId ?: throw JsonDataException(
                "Required property 'institutionId' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: RequestAppParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.endObject()
    }
}
