/*
 * Converts NotificationList to and from JSON with Moshi. Reading collects id, name and
 * hasBeenJoined into nullable locals and requires id and name. hasBeenJoined is optional, so the
 * constructor default applies when it is absent. Writing always emits all three keys.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NotificationListJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationList>() {
    /**
     * The indexes 0, 1 and 2 in fromJson follow this order, so reordering either one breaks the
     * mapping.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "hasBeenJoined")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "name")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "hasBeenJoined")

    override fun fromJson(reader: JsonReader): NotificationList? {
        var id: Int? = null
        var name: String? = null
        // A null here means the key was absent. A key present with a JSON null value is rejected
        // rather than defaulted.
        var hasBeenJoined: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = this.intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> name = this.stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                2 -> hasBeenJoined = this.booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'hasBeenJoined' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The instance is built from the two required values only, so the constructor's default
        // false fills hasBeenJoined.
        val resultInstance = NotificationList(
            id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}")
        )

        // For {"id":1,"name":"A"} the instance is returned as is, with hasBeenJoined false. Adding
        // "hasBeenJoined":true returns a copy with it set to true.
        return if (hasBeenJoined == null) {
            resultInstance
        } else {
            resultInstance.copy(hasBeenJoined = hasBeenJoined)
        }
    }

    override fun toJson(writer: JsonWriter, value: NotificationList?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.intAdapter.toJson(writer, value.id)
        writer.name("name")
        this.stringAdapter.toJson(writer, value.name)
        writer.name("hasBeenJoined")
        // hasBeenJoined is a non-null Boolean, so it is written even when it is still at its
        // default.
        this.booleanAdapter.toJson(writer, value.hasBeenJoined)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(NotificationList)"
    }
}
