/*
 * Converts a Tip to and from a JSON object with Moshi. Reading gathers each key into a nullable
 * local, chosen by its index in a fixed name table, and builds the Tip only once the whole object
 * has been read. Every property except latitude and longitude must be present and non-null, or
 * reading fails with JsonDataException. Writing emits all fourteen keys in the data class's order.
 * The per-type adapters are looked up once in the constructor and used by both directions.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TipJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Tip>() {
  /**
   * Position here is the index that selectName returns, so this order must match the when branches
   * in fromJson; reordering it would put values into the wrong properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("fullName", "email", "phone",
      "userId", "institutionId", "latitude", "longitude", "bssid", "message", "attachmentIds",
      "categoryId", "categoryName", "anonymous", "mobileAuthToken")

  /**
   * One adapter serves all eight String properties; the name argument only labels the lookup.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fullName")

  /**
   * Shared by userId, institutionId and categoryId.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "userId")

  /**
   * The boxed Double type gives a null-safe adapter, so a JSON null for a coordinate becomes null
   * instead of an error.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "latitude")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "anonymous")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("Tip").append(')') }

  /**
   * Keys may come in any order. If a key appears twice, the later value overwrites the earlier
   * one, because each branch just reassigns its local.
   */
  override fun fromJson(reader: JsonReader): Tip {
    var fullName: String? = null
    var email: String? = null
    var phone: String? = null
    var userId: Int? = null
    var institutionId: Int? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var bssid: String? = null
    var message: String? = null
    var attachmentIds: String? = null
    var categoryId: Int? = null
    var categoryName: String? = null
    var anonymous: Boolean? = null
    var mobileAuthToken: String? = null
    // Fails unless the next token begins an object.
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns the option index 0 to 13 for a known name, or -1 for anything else.
      when (reader.selectName(options)) {
        0 -> fullName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'fullName' was null at ${reader.path}")
        1 -> email = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'email' was null at ${reader.path}")
        2 -> phone = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'phone' was null at ${reader.path}")
        3 -> userId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'userId' was null at ${reader.path}")
        4 -> institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'institutionId' was null at ${reader.path}")
        // No null check here: a missing or null coordinate leaves the local null, and it is passed
        // through as is.
        5 -> latitude = nullableDoubleAdapter.fromJson(reader)
        6 -> longitude = nullableDoubleAdapter.fromJson(reader)
        7 -> bssid = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'bssid' was null at ${reader.path}")
        8 -> message = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'message' was null at ${reader.path}")
        9 -> attachmentIds = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'attachmentIds' was null at ${reader.path}")
        10 -> categoryId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'categoryId' was null at ${reader.path}")
        11 -> categoryName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'categoryName' was null at ${reader.path}")
        12 -> anonymous = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'anonymous' was null at ${reader.path}")
        13 -> mobileAuthToken = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'mobileAuthToken' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discards the whole value of the unknown key, including any nested object or array, so
          // the loop resumes at the next name.
          reader.skipValue()
        }
      }
    }
    // Required-field checks run only after the object is fully consumed, so a missing key is
    // detected only after all present keys have been read.
    reader.endObject()
    // Arguments are evaluated in order, so the first missing one wins. For example, input lacking
    // both email and bssid reports only email.
    return Tip(
        fullName = fullName ?: throw JsonDataException(
            "Required property 'fullName' missing at ${reader.path}"),
        email = email ?: throw JsonDataException(
            "Required property 'email' missing at ${reader.path}"),
        phone = phone ?: throw JsonDataException(
            "Required property 'phone' missing at ${reader.path}"),
        userId = userId ?: throw JsonDataException(
            "Required property 'userId' missing at ${reader.path}"),
        institutionId = institutionId ?: throw JsonDataException(
            "Required property 'institutionId' missing at ${reader.path}"),
        latitude = latitude,
        longitude = longitude,
        bssid = bssid ?: throw JsonDataException(
            "Required property 'bssid' missing at ${reader.path}"),
        message = message ?: throw JsonDataException(
            "Required property 'message' missing at ${reader.path}"),
        attachmentIds = attachmentIds ?: throw JsonDataException(
            "Required property 'attachmentIds' missing at ${reader.path}"),
        categoryId = categoryId ?: throw JsonDataException(
            "Required property 'categoryId' missing at ${reader.path}"),
        categoryName = categoryName ?: throw JsonDataException(
            "Required property 'categoryName' missing at ${reader.path}"),
        anonymous = anonymous ?: throw JsonDataException(
            "Required property 'anonymous' missing at ${reader.path}"),
        mobileAuthToken = mobileAuthToken ?: throw JsonDataException(
            "Required property 'mobileAuthToken' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: Tip?) {
    // Null values are refused. Callers that need to write a nullable Tip must wrap this adapter
    // with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written, including null coordinates. Whether such a null appears as JSON null
    // or is dropped depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("fullName")
    stringAdapter.toJson(writer, value.fullName)
    writer.name("email")
    stringAdapter.toJson(writer, value.email)
    writer.name("phone")
    stringAdapter.toJson(writer, value.phone)
    writer.name("userId")
    intAdapter.toJson(writer, value.userId)
    writer.name("institutionId")
    intAdapter.toJson(writer, value.institutionId)
    writer.name("latitude")
    nullableDoubleAdapter.toJson(writer, value.latitude)
    writer.name("longitude")
    nullableDoubleAdapter.toJson(writer, value.longitude)
    writer.name("bssid")
    stringAdapter.toJson(writer, value.bssid)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("attachmentIds")
    stringAdapter.toJson(writer, value.attachmentIds)
    writer.name("categoryId")
    intAdapter.toJson(writer, value.categoryId)
    writer.name("categoryName")
    stringAdapter.toJson(writer, value.categoryName)
    writer.name("anonymous")
    booleanAdapter.toJson(writer, value.anonymous)
    writer.name("mobileAuthToken")
    stringAdapter.toJson(writer, value.mobileAuthToken)
    // Closes the object opened above; each name call must be followed by exactly one value before
    // this point.
    writer.endObject()
  }
}
