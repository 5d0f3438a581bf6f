/*
 * Converts SafetyContact to and from a JSON object by hand, using Moshi's streaming reader and
 * writer. Four member adapters, built once from the supplied Moshi, convert the values. fromJson
 * matches keys against a fixed options table, collects the values in locals and builds the contact
 * only after the whole object is read. toJson writes the six keys in a fixed order. Name and phone
 * must be present and non-null; email and both ids may be absent or null; hasBeenChecked may be
 * absent but not null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for serializing/deserializing SafetyContact objects
 */
class SafetyContactJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SafetyContact>() {
    /**
     * selectName returns the position of the matched name in this list, and the when branches in
     * fromJson depend on those positions, so any reordering or insertion here must be mirrored
     * there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("contactFullName",
        "contactPhone", "contactEmail", "userId", "id", "hasBeenChecked")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "contactFullName")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "contactEmail")

    /**
     * Uses the boxed Integer type so a JSON null can be read; the same adapter serves both userId
     * and id.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, kotlin.collections.emptySet(), "userId")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, kotlin.collections.emptySet(), "hasBeenChecked")

    override fun fromJson(reader: JsonReader): SafetyContact {
        var contactFullName: String? = null
        var contactPhone: String? = null
        var contactEmail: String? = null
        var userId: Int? = null
        var id: Int? = null
        var hasBeenChecked: Boolean? = null
        // These flags record whether the key appeared at all; an absent key and an explicit null
        // both end up as null in the result.
        var contactEmailSet = 0
        var userIdSet = 0
        var idSet = 0
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys not in options yield -1 and are skipped together with their value; a repeated
            // key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    contactFullName = stringAdapter.fromJson(reader)
                    if (contactFullName == null) {
                        throw JsonDataException("Non-null value 'contactFullName' was null at " + reader.path)
                    }
                }
                1 -> {
                    contactPhone = stringAdapter.fromJson(reader)
                    if (contactPhone == null) {
                        throw JsonDataException("Non-null value 'contactPhone' was null at " + reader.path)
                    }
                }
                2 -> {
                    contactEmail = nullableStringAdapter.fromJson(reader)
                    contactEmailSet = 1
                }
                3 -> {
                    userId = nullableIntAdapter.fromJson(reader)
                    userIdSet = 1
                }
                4 -> {
                    id = nullableIntAdapter.fromJson(reader)
                    idSet = 1
                }
                5 -> {
                    hasBeenChecked = booleanAdapter.fromJson(reader)
                    if (hasBeenChecked == null) {
                        throw JsonDataException("Non-null value 'hasBeenChecked' was null at " + reader.path)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"contactFullName":"A","contactPhone":"1","x":5} skips x and yields a contact
        // with null email, userId and id and hasBeenChecked false, while leaving out contactPhone
        // throws instead.
        return SafetyContact(
            contactFullName ?: throw JsonDataException("Required property 'contactFullName' missing at " + reader.path),
            contactPhone ?: throw JsonDataException("Required property 'contactPhone' missing at " + reader.path),
            if (contactEmailSet == 0) null else contactEmail,
            if (userIdSet == 0) null else userId,
            if (idSet == 0) null else id,
            hasBeenChecked ?: false
        )
    }

    override fun toJson(writer: JsonWriter, value: SafetyContact?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contactFullName")
        stringAdapter.toJson(writer, value.contactFullName)
        writer.name("contactPhone")
        stringAdapter.toJson(writer, value.contactPhone)
        // A null email or id goes through the nullable adapters; whether the key is then emitted
        // depends on the writer's serializeNulls setting.
        writer.name("contactEmail")
        nullableStringAdapter.toJson(writer, value.contactEmail)
        writer.name("userId")
        nullableIntAdapter.toJson(writer, value.userId)
        writer.name("id")
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("hasBeenChecked")
        booleanAdapter.toJson(writer, value.hasBeenChecked)
        writer.endObject()
    }

    /**
     * Label shown when the adapter is printed; it has no effect on conversion.
     */
    override fun toString(): String = "GeneratedJsonAdapter(SafetyContact)"
}
