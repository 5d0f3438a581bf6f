/*
 * Converts VerificationAttempt objects to and from JSON with Moshi. It uses the same scheme as
 * UserNotificationJsonAdapter: name indexes from options select a branch, and values land in
 * nullable locals. Then the object is built. success must be present and non-null; guid may be
 * missing or null.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class VerificationAttemptJsonAdapter(
  moshi: Moshi
) : JsonAdapter<VerificationAttempt>() {
  /**
   * Index 0 is "success" and index 1 is "guid", matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "guid")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "guid")

  override fun fromJson(reader: JsonReader): VerificationAttempt {
    var success: Boolean? = null
    var guid: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // For example, {"success": null} throws here, while {} fails only when the object is
        // built.
        0 -> success = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'success' was null at ${reader.path}")
        // For guid, a missing name and an explicit null both end as null.
        1 -> guid = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return VerificationAttempt(
        success = success ?: throw JsonDataException(
            "Required property 'success' missing at ${reader.path}"),
        guid = guid
    )
  }

  /**
   * Non-null values only; wrap with nullSafe() to allow null.
   */
  override fun toJson(writer: JsonWriter, value: VerificationAttempt?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value.success)
    writer.name("guid")
    nullableStringAdapter.toJson(writer, value.guid)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("VerificationAttempt").append(')')
  }
}
