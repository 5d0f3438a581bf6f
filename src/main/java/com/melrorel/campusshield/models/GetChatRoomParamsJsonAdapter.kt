/*
 * Serializes GetChatRoomParams as a one-key JSON object holding sessionId, and parses it back.
 * Parsing tolerates extra keys and any key order, but sessionId must be present and non-null. The
 * model is constructed only after endObject succeeds.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetChatRoomParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<GetChatRoomParams>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sessionId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionId")

  public override fun fromJson(reader: JsonReader): GetChatRoomParams? {
    var sessionId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // With duplicate sessionId keys, the last value is kept. An empty string passes, since
            // only null is rejected.
            sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'sessionId' was null at ${reader.path}")
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetChatRoomParams(
        sessionId = sessionId ?: throw JsonDataException(
            "Required property 'sessionId' missing at ${reader.path}")
    )
  }

  public override fun toJson(writer: JsonWriter, value: GetChatRoomParams?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sessionId")
    stringAdapter.toJson(writer, value.sessionId)
    writer.endObject()
  }

  /**
   * The output reads GeneratedJsonAdapter(GetChatRoomParams). The 47 is an initial buffer size
   * that grows if exceeded.
   */
  public override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("GetChatRoomParams").append(')') }
}
