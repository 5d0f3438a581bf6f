/*
 * Converts between GetUserListIdsParams and JSON objects with the keys institutionId and email,
 * using Moshi. Reading matches each key against a fixed options table and passes the value to an
 * Int or String adapter taken from the supplied Moshi. The object is built only after the closing
 * brace, so both fields must appear with non-null values. Writing emits both keys in a fixed order
 * and rejects a null value.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetUserListIdsParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetUserListIdsParams>() {
    /**
     * The index order here fixes the branch numbers in fromJson: 0 means institutionId and 1 means
     * email.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "email")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "institutionId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "email")

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("GetUserListIdsParams").append(')')
        }

    override fun fromJson(reader: JsonReader): GetUserListIdsParams {
        var institutionId: Int? = null
        var email: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown key yields -1, and both the key and its value are skipped. A repeated key
            // overwrites the earlier value, so the last one wins.
            when (reader.selectName(options)) {
                0 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                1 -> email = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'email' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key is only detected here, after the whole object has been consumed.
        return GetUserListIdsParams(
                institutionId = institutionId ?: throw JsonDataException(
                        "Required property 'institutionId' missing at ${reader.path}"),
                email = email ?: throw JsonDataException("Required property 'email' missing at ${reader.path}")
            )
    }

    override fun toJson(writer: JsonWriter, value_: GetUserListIdsParams?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value_.institutionId)
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
