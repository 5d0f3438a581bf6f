/*
 * Converts PointOfInterest objects to and from JSON objects with nine keys, using Moshi's
 * streaming reader and writer. Three value adapters are built once from the Moshi instance and
 * shared by the Int, String and Double fields. fromJson maps each key by its position in the
 * options list, and toJson writes the keys back in that same order. Every field is nullable, so a
 * missing key and a JSON null both give null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PointOfInterestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PointOfInterest>() {
    /**
     * selectName returns the index of the matched key in this list, and the when branches in
     * fromJson depend on that order, so inserting or reordering a name here shifts every field
     * mapping after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "id",
            "category",
            "name",
            "address",
            "latitude",
            "longitude",
            "bssid",
            "ssid",
            "appName")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "id")

    /**
     * One instance is shared by all six String fields; the third argument only names the property
     * in Moshi's messages, which is why it says category for all of them.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "category")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
            emptySet(), "latitude")

    override fun fromJson(reader: JsonReader): PointOfInterest {
        var id: Int? = null
        var category: String? = null
        var name: String? = null
        var address: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var bssid: String? = null
        var ssid: String? = null
        var appName: String? = null
        reader.beginObject()
        // A key seen twice overwrites the earlier value, so the last one wins: {"id":3,"id":5}
        // yields id 5.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = nullableIntAdapter.fromJson(reader)
                1 -> category = nullableStringAdapter.fromJson(reader)
                2 -> name = nullableStringAdapter.fromJson(reader)
                3 -> address = nullableStringAdapter.fromJson(reader)
                4 -> latitude = nullableDoubleAdapter.fromJson(reader)
                5 -> longitude = nullableDoubleAdapter.fromJson(reader)
                6 -> bssid = nullableStringAdapter.fromJson(reader)
                7 -> ssid = nullableStringAdapter.fromJson(reader)
                8 -> appName = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName above consumes the unmatched key, and this line drops its whole
                    // value, including nested objects; leaving out either step would keep hasNext
                    // looping on the same token.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PointOfInterest(
                id = id,
                category = category,
                name = name,
                address = address,
                latitude = latitude,
                longitude = longitude,
                bssid = bssid,
                ssid = ssid,
                appName = appName)
    }

    override fun toJson(writer: JsonWriter, value: PointOfInterest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All nine names are written even when a field is null; whether a null then appears in the
        // output is left to the writer's serializeNulls setting.
        writer.name("id")
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("category")
        nullableStringAdapter.toJson(writer, value.category)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("latitude")
        nullableDoubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        nullableDoubleAdapter.toJson(writer, value.longitude)
        writer.name("bssid")
        nullableStringAdapter.toJson(writer, value.bssid)
        writer.name("ssid")
        nullableStringAdapter.toJson(writer, value.ssid)
        writer.name("appName")
        nullableStringAdapter.toJson(writer, value.appName)
        writer.endObject()
    }

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PointOfInterest").append(')')
    }
}
