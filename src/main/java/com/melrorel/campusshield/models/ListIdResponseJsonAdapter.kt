/*
 * Converts ListIdResponse to and from a one-key JSON object through a shared String adapter.
 * listIds has no default, so reading fails if the key is absent or null, and unknown keys are
 * skipped.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ListIdResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ListIdResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("listIds")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "listIds")

    /**
     * listIds is read as one plain string and is never split here. An explicit JSON null throws
     * inside the loop, while a missing key throws only after the object is closed. A repeated key
     * keeps its last value.
     */
    override fun fromJson(reader: JsonReader): ListIdResponse {
        var listIds: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    listIds = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'listIds' was null at ${reader.path}")
                }
                -1 -> {
                    // The unmatched name must be consumed before its value can be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ListIdResponse(
            listIds = listIds ?: throw JsonDataException(
                    "Required property 'listIds' missing at ${reader.path}")
        )
    }

    /**
     * A null value throws unless the adapter is wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: ListIdResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("listIds")
        stringAdapter.toJson(writer, value.listIds)
        writer.endObject()
    }

    /**
     * The capacity of 40 exceeds the 36 characters produced.
     */
    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("ListIdResponse").append(')') }
}
