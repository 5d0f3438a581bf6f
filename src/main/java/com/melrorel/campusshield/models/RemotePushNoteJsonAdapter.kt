/*
 * Converts RemotePushNote to and from JSON through Moshi. fromJson reads the object's names once
 * and matches each one against the options table by index. It keeps values in nullable locals and
 * builds the model only after the closing brace, so the order of fields in the JSON does not
 * matter. Typed delegate adapters, taken from the Moshi instance at construction, do the scalar
 * reads and writes in both directions. toJson writes the same names that fromJson reads, including
 * catId for categoryId.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("unused")
class RemotePushNoteJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RemotePushNote>() {
    /**
     * The position of each name is its branch number in fromJson, so reordering this list without
     * renumbering those branches would store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "notificationId",
        "title", "message", "type", "date", "sessionId", "polygons", "catId", "overridePolygons",
        "safetyPolling")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "id")

    /**
     * Shared by title, message, type and date, and fromJson rejects a JSON null from it for each
     * of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "title")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "sessionId")

    /**
     * Boxed Int type, so categoryId can stay null when catId is null or absent.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "categoryId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "overridePolygons")

    /**
     * Required fields fail in two ways: an explicit JSON null throws at once with the value's
     * path, and a missing name throws only after the object ends. If a name appears twice, the
     * later value wins.
     */
    override fun fromJson(reader: JsonReader): RemotePushNote {
        // Null in these locals means not yet seen, which is how a missing required name is
        // detected after the loop.
        var id: Int? = null
        var notificationId: Int? = null
        var title: String? = null
        var message: String? = null
        var type: String? = null
        var date: String? = null
        var sessionId: String? = null
        var polygons: String? = null
        var categoryId: Int? = null
        var overridePolygons: Boolean? = null
        var safetyPolling: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching index from options, or -1 for an unknown name. For
            // example, {"catId": 3} gives 8 and sets categoryId to 3.
            when (reader.selectName(options)) {
                0 -> id = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> notificationId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'notificationId' was null at ${reader.path}")
                2 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
                3 -> message = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'message' was null at ${reader.path}")
                4 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                5 -> date = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'date' was null at ${reader.path}")
                // For the optional fields, a JSON null and an absent name both leave the property
                // null.
                6 -> sessionId = nullableStringAdapter.fromJson(reader)
                7 -> polygons = nullableStringAdapter.fromJson(reader)
                8 -> categoryId = nullableIntAdapter.fromJson(reader)
                9 -> overridePolygons = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'overridePolygons' was null at ${reader.path}")
                10 -> safetyPolling = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'safetyPolling' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue drops the whole value, including nested objects and arrays, so
                    // extra keys sent with a note do not fail the parse.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Required names are checked here in declaration order. For example, an object lacking
        // only date throws "Required property 'date' missing".
        return RemotePushNote(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            notificationId = notificationId ?: throw JsonDataException("Required property 'notificationId' missing at ${reader.path}"),
            title = title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
            message = message ?: throw JsonDataException("Required property 'message' missing at ${reader.path}"),
            type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
            date = date ?: throw JsonDataException("Required property 'date' missing at ${reader.path}"),
            sessionId = sessionId,
            polygons = polygons,
            categoryId = categoryId,
            overridePolygons = overridePolygons ?: throw JsonDataException("Required property 'overridePolygons' missing at ${reader.path}"),
            safetyPolling = safetyPolling ?: throw JsonDataException("Required property 'safetyPolling' missing at ${reader.path}")
        )
    }

    /**
     * Throws on a null note instead of writing JSON null, and callers that need null output wrap
     * this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: RemotePushNote?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("notificationId")
        intAdapter.toJson(writer, value.notificationId)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("date")
        stringAdapter.toJson(writer, value.date)
        writer.name("sessionId")
        nullableStringAdapter.toJson(writer, value.sessionId)
        writer.name("polygons")
        nullableStringAdapter.toJson(writer, value.polygons)
        writer.name("catId")
        nullableIntAdapter.toJson(writer, value.categoryId)
        writer.name("overridePolygons")
        booleanAdapter.toJson(writer, value.overridePolygons)
        writer.name("safetyPolling")
        booleanAdapter.toJson(writer, value.safetyPolling)
        writer.endObject()
    }

    /**
     * Returns a fixed label naming the model type, which helps when checking which adapter Moshi
     * picked.
     */
    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("RemotePushNote").append(')')
    }
}
