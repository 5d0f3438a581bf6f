/*
 * Converts Tracker to and from a JSON object using three value adapters fetched once from the
 * Moshi instance when this adapter is built. fromJson walks the object's names, maps each one to
 * an index through options, and decodes that value into a nullable local. Only after endObject
 * does it build the Tracker, throwing JsonDataException when sessionId, type or email is null or
 * absent. Unknown input names are skipped. toJson writes the seven fields in a fixed order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TrackerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Tracker>() {
  /**
   * Index order here drives the when branches in fromJson (0 is sessionId, 6 is address), so
   * reordering one list without the other sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "lng", "lat",
      "bssid", "type", "email", "address")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "sessionId")

  /**
   * The boxed Double type lets a JSON null come back as a Kotlin null; lng and lat share this
   * adapter.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "lng")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "bssid")

  override fun fromJson(reader: JsonReader): Tracker {
    // A null local means the name has not been seen yet. A required field still null after the
    // loop must have been absent, because an explicit null already threw inside the loop.
    var sessionId: String? = null
    var lng: Double? = null
    var lat: Double? = null
    var bssid: String? = null
    var type: String? = null
    var email: String? = null
    var address: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 ->
          sessionId = stringAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")

        // A repeated key overwrites the earlier value: {"lng":1.0,"lng":2.0} leaves lng at 2.0.
        1 ->
          lng = nullableDoubleAdapter.fromJson(reader)

        2 ->
          lat = nullableDoubleAdapter.fromJson(reader)

        3 ->
          bssid = nullableStringAdapter.fromJson(reader)

        4 ->
          type = stringAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'type' was null at ${reader.path}")

        5 ->
          email = stringAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'email' was null at ${reader.path}")

        6 ->
          address = nullableStringAdapter.fromJson(reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value leaves the reader at the next name, so extra
          // fields do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var result = Tracker(
        sessionId = sessionId ?:
            throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),

        lng = lng,

        lat = lat,

        bssid = bssid,

        type = type ?:
            throw JsonDataException("Required property 'type' missing at ${reader.path}"),

        email = email ?:
            throw JsonDataException("Required property 'email' missing at ${reader.path}"),

        address = address)
    return result
  }

  override fun toJson(writer: JsonWriter, value: Tracker?) {
    // A null Tracker is refused; callers that need a JSON null use nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sessionId")
    stringAdapter.toJson(writer, value.sessionId)
    writer.name("lng")
    nullableDoubleAdapter.toJson(writer, value.lng)
    writer.name("lat")
    nullableDoubleAdapter.toJson(writer, value.lat)
    writer.name("bssid")
    nullableStringAdapter.toJson(writer, value.bssid)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("email")
    stringAdapter.toJson(writer, value.email)
    writer.name("address")
    nullableStringAdapter.toJson(writer, value.address)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("Tracker").append(')')
  }
}
