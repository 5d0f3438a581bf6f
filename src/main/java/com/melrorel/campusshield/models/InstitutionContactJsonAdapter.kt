/*
 * Maps InstitutionContact to and from a JSON object whose keys are ContactName and ContactNumbers,
 * with that exact capitalisation. Key names are matched through an options table. The name goes
 * through a String adapter, and the numbers go through a List<String> adapter resolved from Moshi
 * with a parameterized type. Both keys must be present and non-null, otherwise reading throws
 * JsonDataException. Unknown keys are skipped.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class InstitutionContactJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InstitutionContact>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ContactName",
            "ContactNumbers")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "ContactName")

    /**
     * List<String> is resolved through Types.newParameterizedType because the List class alone
     * carries no element type. A JSON null for the list is rejected in fromJson, not by this
     * adapter.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "ContactNumbers")

    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("InstitutionContact").append(')')
        }

    override fun fromJson(reader: JsonReader): InstitutionContact {
        var ContactName: String? = null
        var ContactNumbers: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> ContactName = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'ContactName' was null at ${reader.path}")
                // An empty array passes and yields an empty list; only a JSON null or a missing
                // key fails.
                1 -> ContactNumbers = nullableListOfStringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'ContactNumbers' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return InstitutionContact(
                ContactName = ContactName ?: throw JsonDataException(
                        "Required property 'ContactName' missing at ${reader.path}"),
                ContactNumbers = ContactNumbers ?: throw JsonDataException(
                        "Required property 'ContactNumbers' missing at ${reader.path}")
            )
    }

    override fun toJson(writer: JsonWriter, value_: InstitutionContact?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ContactName")
        stringAdapter.toJson(writer, value_.ContactName)
        writer.name("ContactNumbers")
        // The list is written as a JSON array of strings in the list's own order.
        nullableListOfStringAdapter.toJson(writer, value_.ContactNumbers)
        writer.endObject()
    }
}
