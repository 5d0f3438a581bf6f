/*
 * Maps GeofenceResponse to and from a JSON object whose only key is "success". fromJson scans all
 * names, skipping unknown ones together with their values. It builds the model after the object
 * closes. toJson writes just the flag.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeofenceResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GeofenceResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("success")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  public override fun fromJson(reader: JsonReader): GeofenceResponse? {
    var success: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here at once. An absent key, by contrast, throws only after
        // the whole object is read.
        0 -> {
            success = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'success' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GeofenceResponse(
        success = success ?: throw JsonDataException(
            "Required property 'success' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: GeofenceResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The key is always written, so a false flag still appears as "success":false.
    writer.name("success")
    booleanAdapter.toJson(writer, value.success)
    writer.endObject()
  }

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("GeofenceResponse").append(')') }
}
