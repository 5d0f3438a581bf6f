/*
 * Converts AccessPoint to and from a JSON object with Moshi, one field at a time. fromJson reads
 * keys into nullable locals. It matches each key through a prebuilt Options table, then builds the
 * AccessPoint. It throws JsonDataException when name, address or bssid is null or missing. toJson
 * writes all seven keys in the same fixed order. Three delegate adapters serve all seven fields
 * and are shared across calls.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AccessPointJsonAdapter(moshi: Moshi) : JsonAdapter<AccessPoint>() {
    /**
     * The position of each name here is the index that selectName returns, so the when branches in
     * fromJson must keep this exact order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("alias", "name", "address", "bssid", "ssid", "lat", "lng")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(),
        "alias"
    )

    /**
     * This one adapter serves name, address and bssid. Its results are null-checked at each call
     * site, and a JSON null there throws at once.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(),
        "name"
    )

    /**
     * javaObjectType asks for the boxed Double, so a JSON null for lat or lng comes through as
     * null and does not fail as it would for a primitive double.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType, emptySet(),
        "lat"
    )

    override fun fromJson(reader: JsonReader): AccessPoint? {
        // All locals start as null, so after the loop a null required field means the key was
        // missing.
        var alias: String? = null
        var name: String? = null
        var address: String? = null
        var bssid: String? = null
        var ssid: String? = null
        var lat: Double? = null
        var lng: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> alias = nullableStringAdapter.fromJson(reader)
                1 -> name = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                2 -> address = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'address' was null at ${reader.path}")
                3 -> bssid = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'bssid' was null at ${reader.path}")
                4 -> ssid = nullableStringAdapter.fromJson(reader)
                5 -> lat = nullableDoubleAdapter.fromJson(reader)
                6 -> lng = nullableDoubleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"name":"Lab","address":"1 Main"} gets past the loop, but building the
        // object throws "Required property 'bssid' missing".
        return AccessPoint(
            alias = alias,
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            address = address ?: throw JsonDataException("Required property 'address' missing at ${reader.path}"),
            bssid = bssid ?: throw JsonDataException("Required property 'bssid' missing at ${reader.path}"),
            ssid = ssid,
            lat = lat,
            lng = lng
        )
    }

    override fun toJson(writer: JsonWriter, value: AccessPoint?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("alias")
        nullableStringAdapter.toJson(writer, value.alias)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("address")
        stringAdapter.toJson(writer, value.address)
        writer.name("bssid")
        stringAdapter.toJson(writer, value.bssid)
        writer.name("ssid")
        nullableStringAdapter.toJson(writer, value.ssid)
        writer.name("lat")
        nullableDoubleAdapter.toJson(writer, value.lat)
        writer.name("lng")
        nullableDoubleAdapter.toJson(writer, value.lng)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AccessPoint)"
}
