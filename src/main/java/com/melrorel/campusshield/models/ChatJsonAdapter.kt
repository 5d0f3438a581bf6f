/*
 * Converts Chat objects to and from JSON with Moshi, mapping six JSON keys onto Chat's constructor
 * parameters. Reading walks the object's keys, matches each against a fixed name table, passes
 * each value to one of three shared adapters, and builds the Chat only after the object is closed.
 * Writing emits the same six keys in the same order. Every field except created must be present
 * and non-null, or reading fails with JsonDataException.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ChatJsonAdapter(moshi: Moshi) : JsonAdapter<Chat>() {
  /**
   * The position of each name here is the number selectName returns in fromJson, so reordering
   * this list means renumbering the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message", "user_type",
      "mobileUserId", "created", "sessionId", "type")

  /**
   * One adapter serves message, user_type, sessionId and type; the last argument is only the
   * property name used in error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  /**
   * A JSON null read through this adapter comes back as null, which fromJson turns into a
   * JsonDataException.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "mobileUserId")

  /**
   * Same String class as stringAdapter; only the declared nullable type differs, which lets
   * created hold null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "created")

  override fun fromJson(reader: JsonReader): Chat {
    // Each local stays null until its key is seen; if a key appears twice, the last value wins.
    var message: String? = null
    var user_type: String? = null
    var mobileUserId: Int? = null
    var created: String? = null
    var sessionId: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> message = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'message' was null at ${reader.path}")
        1 -> user_type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'user_type' was null at ${reader.path}")
        2 -> mobileUserId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'mobileUserId' was null at ${reader.path}")
        // created is the only field where an explicit JSON null is accepted, and an absent key
        // also leaves it null.
        3 -> created = nullableStringAdapter.fromJson(reader)
        4 -> sessionId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'sessionId' was null at ${reader.path}")
        5 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and the value must be consumed so the reader stays positioned at the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required fields are checked only after the whole object is read, so the first missing one in
    // this order is the one reported.
    return Chat(
        message = message ?: throw JsonDataException("Required property 'message' missing at ${reader.path}"),
        user_type = user_type ?: throw JsonDataException("Required property 'user_type' missing at ${reader.path}"),
        mobileUserId = mobileUserId ?: throw JsonDataException("Required property 'mobileUserId' missing at ${reader.path}"),
        created = created,
        sessionId = sessionId ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: Chat?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("user_type")
    stringAdapter.toJson(writer, value.user_type)
    writer.name("mobileUserId")
    intAdapter.toJson(writer, value.mobileUserId)
    writer.name("created")
    // With a writer whose serializeNulls is off, a null created drops this key from the output.
    nullableStringAdapter.toJson(writer, value.created)
    writer.name("sessionId")
    stringAdapter.toJson(writer, value.sessionId)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("Chat").append(')')
  }
}
