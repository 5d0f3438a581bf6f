/*
 * Converts SafetyMapPin to and from a JSON object using Moshi's streaming reader and writer. Three
 * member adapters built from the supplied Moshi handle the string, double and int values, and the
 * one string adapter is reused for title, description and marker. fromJson matches keys by their
 * position in the options table, keeps each value in a nullable local and constructs the pin only
 * once the object is closed. toJson writes all six keys in a fixed order. Every property is
 * required, so unlike SafetyContact there are no defaults or optional fields.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * An adapter for serializing/deserializing SafetyMapPin objects
 */
class SafetyMapPinJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SafetyMapPin>() {
    /**
     * The positions in this list are the indexes that selectName returns and that fromJson's when
     * branches handle, so keep both in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("title",
        "description", "lat", "lng", "institutionId", "marker")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "title")

    /**
     * Shared by lat and lng.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, kotlin.collections.emptySet(), "lat")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, kotlin.collections.emptySet(), "institutionId")

    /**
     * Each local stays null until its key is seen, which is how a missing property is detected
     * after the loop.
     */
    override fun fromJson(reader: JsonReader): SafetyMapPin {
        var title: String? = null
        var description: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var institutionId: Int? = null
        var marker: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and their name and value are skipped; if a key repeats, the
            // last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    title = stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw JsonDataException("Non-null value 'title' was null at " + reader.path)
                    }
                }
                1 -> {
                    description = stringAdapter.fromJson(reader)
                    if (description == null) {
                        throw JsonDataException("Non-null value 'description' was null at " + reader.path)
                    }
                }
                2 -> {
                    lat = doubleAdapter.fromJson(reader)
                    if (lat == null) {
                        throw JsonDataException("Non-null value 'lat' was null at " + reader.path)
                    }
                }
                3 -> {
                    lng = doubleAdapter.fromJson(reader)
                    if (lng == null) {
                        throw JsonDataException("Non-null value 'lng' was null at " + reader.path)
                    }
                }
                4 -> {
                    institutionId = intAdapter.fromJson(reader)
                    if (institutionId == null) {
                        throw JsonDataException("Non-null value 'institutionId' was null at " + reader.path)
                    }
                }
                5 -> {
                    marker = stringAdapter.fromJson(reader)
                    if (marker == null) {
                        throw JsonDataException("Non-null value 'marker' was null at " + reader.path)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The object is closed before the pin is built, so the reader is left positioned after
        // this object.
        reader.endObject()
        // Example: an object with title, description, lat 1.5, lng 2.5 and institutionId 3 but no
        // marker passes the loop and then throws the missing-marker error here; adding
        // "marker":"red" returns the pin.
        return SafetyMapPin(title ?: throw JsonDataException("Required property 'title' missing at " + reader.path),
            description ?: throw JsonDataException("Required property 'description' missing at " + reader.path),
            lat ?: throw JsonDataException("Required property 'lat' missing at " + reader.path),
            lng ?: throw JsonDataException("Required property 'lng' missing at " + reader.path),
            institutionId ?: throw JsonDataException("Required property 'institutionId' missing at " + reader.path),
            marker ?: throw JsonDataException("Required property 'marker' missing at " + reader.path))
    }

    override fun toJson(writer: JsonWriter, value: SafetyMapPin?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in declaration order and none of the values is nullable, so each
        // written pin carries all six keys.
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("lat")
        doubleAdapter.toJson(writer, value.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value.lng)
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("marker")
        stringAdapter.toJson(writer, value.marker)
        writer.endObject()
    }

    /**
     * Printed label of this adapter; it does not affect conversion.
     */
    override fun toString(): String = "GeneratedJsonAdapter(SafetyMapPin)"
}
