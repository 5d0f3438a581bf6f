/*
 * Converts SafetyPollingResponse to and from JSON using Moshi. Keys are matched by index against a
 * fixed options table, and each value is read by one of four delegate adapters built once in the
 * constructor. The object is built only after the whole JSON object has been read. A JSON null for
 * a non-null property, or a missing required key, throws JsonDataException, and unknown keys are
 * skipped.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SafetyPollingResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SafetyPollingResponse>() {
    /**
     * The order of these names sets the indices 0 to 6 that selectName returns in fromJson, so
     * reordering one without the other would put values into the wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notificationId", "lng", "lat",
        "name", "email", "phone", "status")

    /**
     * The delegates are fetched once and reused for every read and write; the last argument only
     * names the property in lookup error messages.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "notificationId")

    /**
     * Uses the boxed Double type so a JSON null can come back as Kotlin null; both lng and lat use
     * this adapter.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "lng")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    /**
     * This adapter has the same Java type as stringAdapter and differs only in its Kotlin type, so
     * fromJson checks name and phone for null explicitly.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "email")

    override fun fromJson(reader: JsonReader): SafetyPollingResponse {
        // Every local starts as null, so after the loop null means the key never appeared or was
        // null; the required-property checks at construction depend on this.
        var notificationId: Int? = null
        var lng: Double? = null
        var lat: Double? = null
        var name: String? = null
        var email: String? = null
        var phone: String? = null
        var status: String? = null

        reader.beginObject()
        // Keys may arrive in any order, and if a key appears twice its last value wins.
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for an unknown key; for -1 both
            // the name and the value are skipped so the reader stays aligned with the next key.
            when (reader.selectName(options)) {
                // An explicit JSON null for a required property fails here, and the message
                // includes the reader's current path.
                0 -> notificationId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'notificationId' was null at ${reader.path}")
                1 -> lng = nullableDoubleAdapter.fromJson(reader)
                2 -> lat = nullableDoubleAdapter.fromJson(reader)
                3 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                4 -> email = nullableStringAdapter.fromJson(reader)
                5 -> phone = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'phone' was null at ${reader.path}")
                6 -> status = nullableStringAdapter.fromJson(reader)
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        // The object must be fully consumed before returning, so a caller's reader is left after
        // the closing brace.
        reader.endObject()

        // If a required key is absent, construction fails here. For example,
        // {"notificationId":1,"name":"A"} throws for phone, while a missing lng, lat, email or
        // status just stays null.
        return SafetyPollingResponse(
            notificationId = notificationId ?: throw JsonDataException("Required property 'notificationId' missing at ${reader.path}"),
            lng = lng, lat = lat,
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            email = email,
            phone = phone ?: throw JsonDataException("Required property 'phone' missing at ${reader.path}"),
            status = status
        )
    }

    override fun toJson(writer: JsonWriter, value: SafetyPollingResponse?) {
        // This adapter rejects a null root value; callers must use nullSafe() to write nullable
        // values.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // Every property is written, including the optional ones whose value is null; whether
        // those nulls appear in the output depends on the writer's serializeNulls setting.
        writer.name("notificationId"); intAdapter.toJson(writer, value.notificationId)
        writer.name("lng"); nullableDoubleAdapter.toJson(writer, value.lng)
        writer.name("lat"); nullableDoubleAdapter.toJson(writer, value.lat)
        writer.name("name"); stringAdapter.toJson(writer, value.name)
        writer.name("email"); nullableStringAdapter.toJson(writer, value.email)
        writer.name("phone"); stringAdapter.toJson(writer, value.phone)
        writer.name("status"); nullableStringAdapter.toJson(writer, value.status)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(SafetyPollingResponse)"
}
