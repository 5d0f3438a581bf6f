/*
 * Converts UserNotification objects to and from JSON objects with Moshi. The constructor gets one
 * delegate adapter per value kind from the Moshi instance, and both fromJson and toJson reuse
 * them. fromJson matches each name by its index in the options list and stores the value in a
 * local nullable variable. It then builds the object, throwing JsonDataException when a required
 * property is absent or explicitly null. Only id, categoryId and icon may be missing or null.
 * toJson emits the ten names in a fixed order through the same delegates.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserNotificationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UserNotification>() {
  /**
   * selectName returns a name's index in this list, or -1 if the name is not in it, so the order
   * here must match the when branches in fromJson. For example, "title" gives 3, which is the
   * branch that sets title.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("message",
      "notificationType", "notificationId", "title", "id", "categoryId", "icon", "date",
      "safetyPolling", "viewed")

  /**
   * Shared by the four required string fields: message, notificationType, title and date.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "notificationId")

  /**
   * javaObjectType asks for the boxed Integer adapter, so a JSON null reads as Kotlin null for id
   * and categoryId instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "icon")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "safetyPolling")

  override fun fromJson(reader: JsonReader): UserNotification {
    // Every local starts null, so after the loop a null required field means its name never
    // appeared.
    var message: String? = null
    var notificationType: String? = null
    var notificationId: Int? = null
    var title: String? = null
    var id: Int? = null
    var categoryId: Int? = null
    var icon: String? = null
    var date: String? = null
    var safetyPolling: Boolean? = null
    var viewed: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue is needed after skipName so the reader moves past the value; otherwise the
          // next selectName would be called on a value instead of a name.
          reader.skipValue()
        }
        // A present but explicitly null required value fails here, with the path still pointing at
        // that field; a missing one is caught when the object is built.
        0 -> message = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'message' was null at ${reader.path}")
        1 -> notificationType = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'notificationType' was null at ${reader.path}")
        2 -> notificationId = intAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'notificationId' was null at ${reader.path}")
        3 -> title = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'title' was null at ${reader.path}")
        // For id, categoryId and icon, an explicit null leaves the local null, exactly as if the
        // name were absent.
        4 -> id = nullableIntAdapter.fromJson(reader)
        5 -> categoryId = nullableIntAdapter.fromJson(reader)
        6 -> icon = nullableStringAdapter.fromJson(reader)
        7 -> date = stringAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'date' was null at ${reader.path}")
        8 -> safetyPolling = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'safetyPolling' was null at ${reader.path}")
        9 -> viewed = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'viewed' was null at ${reader.path}")
      }
    }
    // Consumes the closing brace so the caller's reader is positioned after this object.
    reader.endObject()
    // If a name appears twice, the later value wins, because each branch overwrites its local.
    return UserNotification(
        message = message ?: throw JsonDataException(
            "Required property 'message' missing at ${reader.path}"),
        notificationType = notificationType ?: throw
            JsonDataException("Required property 'notificationType' missing at ${reader.path}"),
        notificationId = notificationId ?: throw
            JsonDataException("Required property 'notificationId' missing at ${reader.path}"),
        title = title ?: throw JsonDataException(
            "Required property 'title' missing at ${reader.path}"),
        id = id,
        categoryId = categoryId,
        icon = icon,
        date = date ?: throw JsonDataException(
            "Required property 'date' missing at ${reader.path}"),
        safetyPolling = safetyPolling ?: throw JsonDataException(
            "Required property 'safetyPolling' missing at ${reader.path}"),
        viewed = viewed ?: throw JsonDataException(
            "Required property 'viewed' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: UserNotification?) {
    // A null value is rejected rather than written, so nullable output has to go through a
    // nullSafe() wrapper.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.name("notificationType")
    stringAdapter.toJson(writer, value.notificationType)
    writer.name("notificationId")
    intAdapter.toJson(writer, value.notificationId)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("id")
    nullableIntAdapter.toJson(writer, value.id)
    writer.name("categoryId")
    nullableIntAdapter.toJson(writer, value.categoryId)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, value.icon)
    writer.name("date")
    stringAdapter.toJson(writer, value.date)
    writer.name("safetyPolling")
    booleanAdapter.toJson(writer, value.safetyPolling)
    writer.name("viewed")
    booleanAdapter.toJson(writer, value.viewed)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("UserNotification").append(')')
  }
}
