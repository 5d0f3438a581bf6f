/*
 * Maps Resource to and from JSON with eight keys, using the wire names category_id and inst_id for
 * the two integer fields. fromJson gathers values into nullable locals in whatever order the keys
 * arrive and skips unknown keys. After endObject it requires categoryId, title, icon and
 * institutionId, while description, file, url and categoryName stay null when absent or null.
 * toJson writes all eight keys in declaration order. The nullable ones are passed to the writer as
 * null, and the writer's own null handling decides whether they appear.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ResourceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Resource>() {
    private val options: JsonReader.Options = JsonReader.Options.of("category_id", "title",
        "description", "icon", "file", "url", "inst_id", "categoryName")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "categoryId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "title")

    /**
     * Same lookup as stringAdapter; the difference lies in fromJson, which keeps a null result
     * from this adapter but throws for the non-null fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "description")


    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("Resource")
            append(')')
        }

    override fun fromJson(reader: JsonReader): Resource {
        var categoryId: Int? = null
        var title: String? = null
        var description: String? = null
        var icon: String? = null
        var file: String? = null
        var url: String? = null
        var institutionId: Int? = null
        var categoryName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> categoryId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'categoryId' was null at ${reader.path}")
                1 -> title = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'title' was null at ${reader.path}")
                // A JSON null and a missing description both leave the field null, so the
                // resulting object cannot tell the two apart.
                2 -> description = nullableStringAdapter.fromJson(reader)
                3 -> icon = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'icon' was null at ${reader.path}")
                4 -> file = nullableStringAdapter.fromJson(reader)
                5 -> url = nullableStringAdapter.fromJson(reader)
                6 -> institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'institutionId' was null at ${reader.path}")
                7 -> categoryName = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"category_id":3,"title":"t","icon":"i","inst_id":5} builds a Resource whose
        // four nullable fields are null; dropping "icon" throws a JsonDataException that names
        // icon.
        return Resource(
            categoryId = categoryId ?: throw JsonDataException(
                "Required property 'categoryId' missing at ${reader.path}"),
            title = title ?: throw JsonDataException("Required property 'title' missing at ${reader.path}"),
            description = description,
            icon = icon ?: throw JsonDataException("Required property 'icon' missing at ${reader.path}"),
            file = file,
            url = url,
            institutionId = institutionId ?: throw JsonDataException(
                "Required property 'institutionId' missing at ${reader.path}"),
            categoryName = categoryName
        )
    }

    override fun toJson(writer: JsonWriter, value: Resource?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category_id")
        intAdapter.toJson(writer, value.categoryId)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("icon")
        stringAdapter.toJson(writer, value.icon)
        writer.name("file")
        nullableStringAdapter.toJson(writer, value.file)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("inst_id")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("categoryName")
        nullableStringAdapter.toJson(writer, value.categoryName)
        writer.endObject()
    }
}
