/*
 * Converts CurrentSafetyPollingStatus to and from a JSON object with a single "status" string key.
 * fromJson walks the object's names and keeps the string value. It builds the model only after
 * endObject, so a missing key fails late, once the whole object has been read. toJson writes the
 * same single key back. The string adapter it delegates to is taken once from the supplied Moshi
 * in the constructor.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CurrentSafetyPollingStatusJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CurrentSafetyPollingStatus>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  public override fun fromJson(reader: JsonReader): CurrentSafetyPollingStatus? {
    var status: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives 0 for "status" and -1 for any other name. A repeated "status" key
      // overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> {
            status = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'status' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CurrentSafetyPollingStatus(
        status = status ?: throw JsonDataException(
            "Required property 'status' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: CurrentSafetyPollingStatus?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("CurrentSafetyPollingStatus").append(')') }
}
