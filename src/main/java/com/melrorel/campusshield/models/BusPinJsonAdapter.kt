/*
 * Converts a BusPin to and from a JSON object with the four keys name, lat, lng and created, using
 * Moshi's own String and Double adapters for the values. fromJson matches each key to an index in
 * options and skips keys it does not know. It rejects an explicit null as soon as it reads one,
 * and it rejects a missing key only after the whole object has been read. toJson writes the same
 * four keys in a fixed order and refuses a null pin.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * An adapter for serializing/deserializing BusPin objects
 */
class BusPinJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BusPin>() {
    /**
     * The order here sets the indices 0 to 3 that selectName returns, so reordering these names
     * without changing the when branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "lat", "lng", "created")

    /**
     * This one adapter reads and writes both name and created.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, kotlin.collections.emptySet(), "name")

    /**
     * This one adapter serves both lat and lng.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, kotlin.collections.emptySet(), "lat")

    override fun fromJson(reader: JsonReader): BusPin {
        // Every field starts as null, so a key absent from the JSON is still null after the loop
        // and can be reported there.
        var name: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var created: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For a key that appears twice, the later value overwrites the earlier one, because
            // each branch just assigns.
            when (reader.selectName(options)) {
                // A present but null value, as in {"name":null}, fails here with the reader's
                // path, before the rest of the object is read.
                0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at " + reader.path)
                1 -> lat = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'lat' was null at " + reader.path)
                2 -> lng = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'lng' was null at " + reader.path)
                3 -> created = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'created' was null at " + reader.path)
                -1 -> {
                    // For an unknown key such as "id":5, both the name and its value must be
                    // consumed; otherwise the next hasNext/selectName would read the value as a
                    // name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The object is closed before the required-field checks, so the path in those messages is
        // the one after the object.
        reader.endObject()
        // All four fields are required: for example {"name":"A","lat":1.0,"lng":2.0} is read fully
        // and then throws for 'created'.
        return BusPin(
            name = name ?: throw JsonDataException("Required property 'name' missing at " + reader.path),
            lat = lat ?: throw JsonDataException("Required property 'lat' missing at " + reader.path),
            lng = lng ?: throw JsonDataException("Required property 'lng' missing at " + reader.path),
            created = created ?: throw JsonDataException("Required property 'created' missing at " + reader.path)
        )
    }

    override fun toJson(writer: JsonWriter, value: BusPin?) {
        // Null pins are only written when the adapter is wrapped with nullSafe(), which writes
        // null without reaching this method.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("lat")
        doubleAdapter.toJson(writer, value.lat)
        writer.name("lng")
        doubleAdapter.toJson(writer, value.lng)
        writer.name("created")
        stringAdapter.toJson(writer, value.created)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BusPin)"
}
