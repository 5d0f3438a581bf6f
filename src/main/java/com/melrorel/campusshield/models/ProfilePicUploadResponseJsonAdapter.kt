/*
 * Reads and writes ProfilePicUploadResponse as a two-key JSON object through Moshi. fromJson
 * collects values into nullable locals while it scans the keys, then builds the response once the
 * object is closed. Because of that order, a missing success flag is only detected after the whole
 * object has been read.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ProfilePicUploadResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProfilePicUploadResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "success",
            "profilePath")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "success")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "profilePath")

    override fun fromJson(reader: JsonReader): ProfilePicUploadResponse {
        var success: Boolean? = null
        var profilePath: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null result for success is rejected at once, while the path still points at
                // the offending value.
                0 -> success = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'success' was null at ${reader.path}")
                1 -> profilePath = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only success is required: {"profilePath":"a"} throws the missing-property error, while
        // {"success":true} gives a response whose profilePath is null.
        return ProfilePicUploadResponse(
                success = success ?: throw JsonDataException(
                        "Required property 'success' missing at ${reader.path}"),
                profilePath = profilePath)
    }

    override fun toJson(writer: JsonWriter, value: ProfilePicUploadResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("profilePath")
        // profilePath may be null and is passed to the writer as a JSON null.
        nullableStringAdapter.toJson(writer, value.profilePath)
        writer.endObject()
    }

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("ProfilePicUploadResponse").append(')')
    }
}
