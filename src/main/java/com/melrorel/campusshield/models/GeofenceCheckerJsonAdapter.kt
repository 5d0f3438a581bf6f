/*
 * Reads and writes GeofenceChecker as a JSON object with institutionId, latitude and longitude.
 * fromJson scans names in any order and collects each field into a nullable local. It constructs
 * the model only once the object is closed. toJson emits the three keys in a fixed order. Both
 * directions share one int adapter and one float adapter, taken from Moshi at construction.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeofenceCheckerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeofenceChecker>() {
  private val options: JsonReader.Options = JsonReader.Options.of("institutionId",
      "latitude", "longitude")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "institutionId")

  /**
   * The same float adapter is reused for both latitude and longitude.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
      "latitude")

  public override fun fromJson(reader: JsonReader): GeofenceChecker? {
    var institutionId: Int? = null
    var latitude: Float? = null
    var longitude: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The index follows the Options order: 0 is institutionId, 1 is latitude and 2 is longitude.
      // For example, {"longitude":3.5,"latitude":1.0,"institutionId":7} fills slots 2, 1, 0 in
      // that order. Any other key returns -1.
      when (reader.selectName(options)) {
        0 -> {
            institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'institutionId' was null at ${reader.path}")
        }
        1 -> {
            latitude = floatAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'latitude' was null at ${reader.path}")
        }
        2 -> {
            longitude = floatAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'longitude' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the three fields is absent, the call throws here. They are checked in
    // institutionId, latitude, longitude order, so the message names the first missing one.
    return GeofenceChecker(
        institutionId = institutionId ?: throw JsonDataException(
            "Required property 'institutionId' missing at ${reader.path}"),
        latitude = latitude ?: throw JsonDataException(
            "Required property 'latitude' missing at ${reader.path}"),
        longitude = longitude ?: throw JsonDataException(
            "Required property 'longitude' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: GeofenceChecker?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("latitude")
    floatAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    floatAdapter.toJson(writer, value.longitude)
    writer.endObject()
  }

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("GeofenceChecker").append(')') }
}
