/*
 * Converts an AnonymousAssessmentResult to and from a JSON object through Moshi, using Int, String
 * and Boolean adapters created once per adapter instance. fromJson walks the object's keys in any
 * order and routes each value by its index in the options table into a local nullable variable.
 * Once the object is closed it builds the result. Every field is required, so both an explicit
 * JSON null and a missing key raise JsonDataException. toJson writes the five keys in a fixed
 * order and refuses a null value.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AnonymousAssessmentResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AnonymousAssessmentResult>() {

    /**
     * The index of each key is the branch number in fromJson; for example "passed" is 2, so the
     * list and the when branches must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "institutionId",
        "role",
        "passed",
        "date",
        "utcOffsetSeconds"
    )

    /**
     * Serves both institutionId and utcOffsetSeconds.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.java,
        emptySet(),
        "institutionId"
    )

    /**
     * Serves both role and date, so date is carried as plain text with no format check here.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "role"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(
        Boolean::class.java,
        emptySet(),
        "passed"
    )

    override fun fromJson(reader: JsonReader): AnonymousAssessmentResult {
        // Each slot starts null, so a null after the loop means that key never appeared in the
        // object.
        var institutionId: Int? = null
        var role: String? = null
        var passed: Boolean? = null
        var date: String? = null
        var utcOffsetSeconds: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any of the five fields fails at once with its path, before the
                // rest of the object is read.
                0 -> institutionId = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'institutionId' was null at ${reader.path}"
                    )
                1 -> role = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'role' was null at ${reader.path}"
                    )
                2 -> passed = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'passed' was null at ${reader.path}"
                    )
                3 -> date = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'date' was null at ${reader.path}"
                    )
                // utcOffsetSeconds is kept as a count of seconds; an offset of UTC+2 would be
                // 7200.
                4 -> utcOffsetSeconds = intAdapter.fromJson(reader)
                    ?: throw JsonDataException(
                        "Non-null value 'utcOffsetSeconds' was null at ${reader.path}"
                    )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped, not rejected, so newer payloads with extra fields
                    // still parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The checks run in argument order, so
        // {"role":"r","passed":true,"date":"d","utcOffsetSeconds":0} fails on institutionId, the
        // first missing key.
        return AnonymousAssessmentResult(
            institutionId = institutionId
                ?: throw JsonDataException(
                    "Required property 'institutionId' missing at ${reader.path}"
                ),
            role = role
                ?: throw JsonDataException("Required property 'role' missing at ${reader.path}"),
            passed = passed
                ?: throw JsonDataException("Required property 'passed' missing at ${reader.path}"),
            date = date
                ?: throw JsonDataException("Required property 'date' missing at ${reader.path}"),
            utcOffsetSeconds = utcOffsetSeconds
                ?: throw JsonDataException(
                    "Required property 'utcOffsetSeconds' missing at ${reader.path}"
                )
        )
    }

    override fun toJson(writer: JsonWriter, value: AnonymousAssessmentResult?) {
        // Writing null is refused; callers that need it must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Output key order is always the options order, whatever order the parsed input used.
        writer.beginObject()
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("role")
        stringAdapter.toJson(writer, value.role)
        writer.name("passed")
        booleanAdapter.toJson(writer, value.passed)
        writer.name("date")
        stringAdapter.toJson(writer, value.date)
        writer.name("utcOffsetSeconds")
        intAdapter.toJson(writer, value.utcOffsetSeconds)
        writer.endObject()
    }

    /**
     * Gives a readable label for this adapter in logs and debugging; the number is only the
     * starting buffer size, which grows as needed.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(")
            .append("AnonymousAssessmentResult")
            .append(')')
    }
}
