/*
 * Converts an Address to and from a JSON object through Moshi, using string adapters built once in
 * the constructor. fromJson reads keys in any order into local nullable variables, using the
 * options table to turn each key into a branch index. It checks the required fields only after the
 * whole object has been consumed. toJson writes all six keys in one fixed order. A JSON null is
 * allowed only for name and addressLn2; for any other field it raises JsonDataException, whether
 * the value is an explicit null or the key is absent.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AddressJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Address>() {

    /**
     * The position of each key here is the number that selectName returns and the branch taken in
     * fromJson; for example "city" is index 3, so reordering this list without renumbering the
     * branches would store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "addressLn1",
        "addressLn2",
        "city",
        "state",
        "zip"
    )

    /**
     * Shared by the two optional fields, name and addressLn2, so a JSON null is stored as-is.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "name"
    )

    /**
     * Shared by the four required fields; a JSON null comes back as null here and each caller
     * turns that into an exception.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "addressLn1")

    override fun fromJson(reader: JsonReader): Address {
        // Every slot starts null, so after the loop a null required slot can only mean its key
        // never appeared.
        var name: String? = null
        var addressLn1: String? = null
        var addressLn2: String? = null
        var city: String? = null
        var state: String? = null
        var zip: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys not in options yield -1; a repeated key simply overwrites the earlier value, so
            // the last occurrence wins.
            when (reader.selectName(options)) {
                0 -> name = nullableStringAdapter.fromJson(reader)
                // An explicit null is rejected here, at its path, with a message that differs from
                // the missing-key case checked after the loop.
                1 -> addressLn1 = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'addressLn1' was null at ${reader.path}"
                    )
                2 -> addressLn2 = nullableStringAdapter.fromJson(reader)
                3 -> city = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'city' was null at ${reader.path}"
                    )
                4 -> state = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'state' was null at ${reader.path}"
                    )
                5 -> zip = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'zip' was null at ${reader.path}"
                    )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Extra keys are tolerated, so payloads carrying fields this model lacks still
                    // parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-key checks run in argument order, so {"city":"A","state":"B","zip":"1"}
        // fails on addressLn1 first.
        return Address(
            name = name,
            addressLn1 = addressLn1
                ?: throw JsonDataException(
                    "Required property 'addressLn1' missing at ${reader.path}"
                ),
            addressLn2 = addressLn2,
            city = city
                ?: throw JsonDataException(
                    "Required property 'city' missing at ${reader.path}"
                ),
            state = state
                ?: throw JsonDataException(
                    "Required property 'state' missing at ${reader.path}"
                ),
            zip = zip
                ?: throw JsonDataException(
                    "Required property 'zip' missing at ${reader.path}"
                )
        )
    }

    override fun toJson(writer: JsonWriter, value: Address?) {
        // Null is refused instead of written; as the message says, callers needing null output
        // must use the nullSafe() wrapper.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        // The optional fields are still named in the output even when their value is null.
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("addressLn1")
        stringAdapter.toJson(writer, value.addressLn1)
        writer.name("addressLn2")
        nullableStringAdapter.toJson(writer, value.addressLn2)
        writer.name("city")
        stringAdapter.toJson(writer, value.city)
        writer.name("state")
        stringAdapter.toJson(writer, value.state)
        writer.name("zip")
        stringAdapter.toJson(writer, value.zip)
        writer.endObject()
    }

    /**
     * The capacity 29 is the exact length of the result: 21 for the prefix, 7 for "Address" and 1
     * for the closing parenthesis.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Address").append(')')
    }
}
