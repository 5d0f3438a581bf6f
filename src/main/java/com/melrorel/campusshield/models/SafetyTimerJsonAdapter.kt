/*
 * Converts SafetyTimer objects to and from JSON objects through Moshi's streaming reader and
 * writer. fromJson reads keys in any order and matches each one to the options table by index. It
 * holds each value in a nullable local and checks that every required value arrived only after the
 * object closes; id is the one key that may be absent. toJson writes all ten properties in a fixed
 * order. The three delegate adapters are fetched once from the Moshi instance at construction and
 * are shared by both directions.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SafetyTimerJsonAdapter(moshi: Moshi) : JsonAdapter<SafetyTimer>() {
    /**
     * Index order here is the contract for the when branches in fromJson: position 0 is id, 7 is
     * Latitude and 9 is Description. Reordering or inserting a name without renumbering the
     * branches sends values to the wrong fields. Latitude, Longitude and Description are matched
     * with capital initials as the JSON spells them, while the Kotlin properties are lowercase.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "institutionId", "userId",
            "fullName", "phone", "contactIds", "duration", "Latitude", "Longitude",
            "Description")

    /**
     * Requested as the primitive int type, this single adapter is reused for id, institutionId,
     * userId and duration.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "id")

    /**
     * Reused for fullName, phone, contactIds and Description.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "fullName")

    /**
     * Shared by Latitude and Longitude, which travel as Float.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
            emptySet(), "Latitude")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("SafetyTimer").append(')')
    }

    override fun fromJson(reader: JsonReader): SafetyTimer {
        // Each local stays null until its key is seen, so null after the loop means the key was
        // absent. An explicit JSON null is rejected earlier, inside the loop.
        var id: Int? = null
        var institutionId: Int? = null
        var userId: Int? = null
        var fullName: String? = null
        var phone: String? = null
        var contactIds: String? = null
        var duration: Int? = null
        var latitude: Float? = null
        var longitude: Float? = null
        var description: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys give -1; skipping both the name and the value drops the whole
                    // entry, so extra fields in the input do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // A key repeated in the input overwrites the earlier value, so the last occurrence
                // wins.
                0 -> id = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> institutionId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                2 -> userId = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'userId' was null at ${reader.path}")
                3 -> fullName = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'fullName' was null at ${reader.path}")
                4 -> phone = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'phone' was null at ${reader.path}")
                5 -> contactIds = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'contactIds' was null at ${reader.path}")
                6 -> duration = intAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'duration' was null at ${reader.path}")
                7 -> latitude = floatAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'Latitude' was null at ${reader.path}")
                8 -> longitude = floatAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'Longitude' was null at ${reader.path}")
                9 -> description = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'Description' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Required checks run in constructor-argument order, so when several keys are missing the
        // error names institutionId first. Example: an object with every key except phone gets
        // through the loop but throws the phone-missing error here.
        val result = SafetyTimer(
                institutionId = institutionId ?: throw
                JsonDataException("Required property 'institutionId' missing at ${reader.path}"),
                userId = userId ?: throw
                JsonDataException("Required property 'userId' missing at ${reader.path}"),
                fullName = fullName ?: throw
                JsonDataException("Required property 'fullName' missing at ${reader.path}"),
                phone = phone ?: throw
                JsonDataException("Required property 'phone' missing at ${reader.path}"),
                contactIds = contactIds ?: throw
                JsonDataException("Required property 'contactIds' missing at ${reader.path}"),
                duration = duration ?: throw
                JsonDataException("Required property 'duration' missing at ${reader.path}"),
                latitude = latitude ?: throw
                JsonDataException("Required property 'Latitude' missing at ${reader.path}"),
                longitude = longitude ?: throw
                JsonDataException("Required property 'Longitude' missing at ${reader.path}"),
                description = description ?: throw
                JsonDataException("Required property 'Description' missing at ${reader.path}")
        )
        // "id" is optional; when absent the model's default is kept
        return result.copy(
                id = id ?: result.id
        )
    }

    override fun toJson(writer: JsonWriter, value: SafetyTimer?) {
        // Rejects null instead of writing a JSON null; nullSafe() deals with null before this
        // adapter is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every property, id included, is written on each call in the same order as the options
        // table, so the output has all ten keys even when id still holds the model default.
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("userId")
        intAdapter.toJson(writer, value.userId)
        writer.name("fullName")
        stringAdapter.toJson(writer, value.fullName)
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.name("contactIds")
        stringAdapter.toJson(writer, value.contactIds)
        writer.name("duration")
        intAdapter.toJson(writer, value.duration)
        writer.name("Latitude")
        floatAdapter.toJson(writer, value.latitude)
        writer.name("Longitude")
        floatAdapter.toJson(writer, value.longitude)
        writer.name("Description")
        stringAdapter.toJson(writer, value.description)
        writer.endObject()
    }
}
