/*
 * Reads and writes RegistrationCheck as a JSON object with five boolean keys and one integer
 * count, using Moshi's streaming API. fromJson gathers each value into a nullable local while it
 * scans keys in any order, and it skips unknown keys. It builds the result only after the closing
 * brace, and at that point all six properties must be present. toJson writes all six keys back in
 * the options order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RegistrationCheckJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RegistrationCheck>() {
    /**
     * The when branches rely on each name's index in this list, from success at 0 through
     * matchingInstitutions at 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "success",
            "newAccount",
            "verifyEmail",
            "updateEmail",
            "shouldSignIn",
            "matchingInstitutions")

    /**
     * One instance is shared by all five flags; the property name passed here only feeds Moshi's
     * messages.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "success")

    /**
     * This asks for Int::class.java, the primitive type, unlike the boxed javaObjectType used for
     * the nullable fields in PointOfInterestJsonAdapter.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "matchingInstitutions")

    override fun fromJson(reader: JsonReader): RegistrationCheck {
        var success: Boolean? = null
        var newAccount: Boolean? = null
        var verifyEmail: Boolean? = null
        var updateEmail: Boolean? = null
        var shouldSignIn: Boolean? = null
        var matchingInstitutions: Int? = null
        reader.beginObject()
        // A repeated key simply replaces the earlier value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null for any key fails while that key is being read, before the
                // missing-property checks below run.
                0 -> success = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'success' was null at ${reader.path}")
                1 -> newAccount = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'newAccount' was null at ${reader.path}")
                2 -> verifyEmail = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'verifyEmail' was null at ${reader.path}")
                3 -> updateEmail = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'updateEmail' was null at ${reader.path}")
                4 -> shouldSignIn = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'shouldSignIn' was null at ${reader.path}")
                5 -> matchingInstitutions = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'matchingInstitutions' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked in constructor argument order, so {"success":true} reports
        // newAccount as the first missing property. The path is read after endObject, so it points
        // at the object itself rather than at any key.
        return RegistrationCheck(
                success = success ?: throw JsonDataException(
                        "Required property 'success' missing at ${reader.path}"),
                newAccount = newAccount ?: throw JsonDataException(
                        "Required property 'newAccount' missing at ${reader.path}"),
                verifyEmail = verifyEmail ?: throw JsonDataException(
                        "Required property 'verifyEmail' missing at ${reader.path}"),
                updateEmail = updateEmail ?: throw JsonDataException(
                        "Required property 'updateEmail' missing at ${reader.path}"),
                shouldSignIn = shouldSignIn ?: throw JsonDataException(
                        "Required property 'shouldSignIn' missing at ${reader.path}"),
                matchingInstitutions = matchingInstitutions ?: throw JsonDataException(
                        "Required property 'matchingInstitutions' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: RegistrationCheck?) {
        if (value == null) {
            // A null RegistrationCheck cannot be written directly; the nullSafe wrapper is needed
            // to emit a JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("newAccount")
        booleanAdapter.toJson(writer, value.newAccount)
        writer.name("verifyEmail")
        booleanAdapter.toJson(writer, value.verifyEmail)
        writer.name("updateEmail")
        booleanAdapter.toJson(writer, value.updateEmail)
        writer.name("shouldSignIn")
        booleanAdapter.toJson(writer, value.shouldSignIn)
        writer.name("matchingInstitutions")
        intAdapter.toJson(writer, value.matchingInstitutions)
        writer.endObject()
    }

    /**
     * The capacity of 41 only sizes the buffer; the resulting 39-character text is unaffected.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("RegistrationCheck").append(')')
    }
}
