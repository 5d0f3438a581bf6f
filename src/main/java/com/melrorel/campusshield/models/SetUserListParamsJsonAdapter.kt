/*
 * Converts SetUserListParams to and from a three-key JSON object. fromJson gathers institutionId,
 * email and listIds in any order and skips unknown keys. It constructs the model directly because
 * none of the properties has a default. toJson writes all three keys in the options order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SetUserListParamsJsonAdapter(moshi: Moshi) : JsonAdapter<SetUserListParams>() {
    /**
     * Positions 0 to 2 here must match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "email", "listIds")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "institutionId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "email")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("SetUserListParams")
        append(')')
    }

    override fun fromJson(reader: JsonReader): SetUserListParams {
        // A null here marks a key not yet seen. All three are required, so any value still null
        // after the loop aborts parsing.
        var institutionId: Int? = null
        var email: String? = null
        var listIds: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A key present with a JSON null fails here instead of reaching the
                // missing-property check.
                0 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                1 -> email = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'email' was null at ${reader.path}")
                2 -> listIds = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'listIds' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Example: {"email":"x","listIds":"1,2"} reaches this point with institutionId still null
        // and throws the missing-institutionId error. There is no copy step because no property
        // has a fallback.
        return SetUserListParams(
                institutionId = institutionId ?: throw
                JsonDataException("Required property 'institutionId' missing at ${reader.path}"),
                email = email ?: throw JsonDataException("Required property 'email' missing at ${reader.path}"),
                listIds = listIds ?: throw JsonDataException("Required property 'listIds' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: SetUserListParams?) {
        // Follows the same null rule as the other adapters: a null input throws instead of
        // producing a JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("listIds")
        stringAdapter.toJson(writer, value.listIds)
        writer.endObject()
    }
}
