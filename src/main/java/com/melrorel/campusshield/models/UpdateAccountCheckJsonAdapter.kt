/*
 * Converts UpdateAccountCheck to and from a JSON object of six boolean flags, all of them
 * required. fromJson matches each name against options to get an index, then decodes the value
 * with one shared boolean adapter into a nullable local. After endObject it builds the result,
 * throwing JsonDataException for any flag that was null or never appeared. Unknown names are
 * skipped. toJson writes all six flags in the same order as options.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UpdateAccountCheckJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UpdateAccountCheck>() {
  /**
   * A name's position in this list is the index selectName returns, so the list must stay aligned
   * with branches 0 to 5 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "nameChanged",
      "emailChanged", "phoneChanged", "verifyEmail", "verifyPhone")

  /**
   * A single Boolean adapter serves all six flags and is fetched once, when this adapter is built.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "success")

  override fun fromJson(reader: JsonReader): UpdateAccountCheck {
    // Nullable locals record whether a flag was seen. A null after the loop means the key never
    // appeared, because an explicit null throws inside the loop.
    var success: Boolean? = null
    var nameChanged: Boolean? = null
    var emailChanged: Boolean? = null
    var phoneChanged: Boolean? = null
    var verifyEmail: Boolean? = null
    var verifyPhone: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // No default applies: {"success":null} fails here instead of reading as false. A repeated
        // key keeps its last value.
        0 ->
          success = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'success' was null at ${reader.path}")

        1 ->
          nameChanged = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'nameChanged' was null at ${reader.path}")

        2 ->
          emailChanged = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'emailChanged' was null at ${reader.path}")

        3 ->
          phoneChanged = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'phoneChanged' was null at ${reader.path}")

        4 ->
          verifyEmail = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'verifyEmail' was null at ${reader.path}")

        5 ->
          verifyPhone = booleanAdapter.fromJson(reader) ?:
              throw JsonDataException("Non-null value 'verifyPhone' was null at ${reader.path}")

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discarding an unknown name together with its value lets extra fields pass without
          // breaking parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every flag is required. An object that carries five flags but not verifyPhone throws at the
    // verifyPhone argument.
    var result = UpdateAccountCheck(
        success = success ?:
            throw JsonDataException("Required property 'success' missing at ${reader.path}"),

        nameChanged = nameChanged ?:
            throw JsonDataException("Required property 'nameChanged' missing at ${reader.path}"),

        emailChanged = emailChanged ?:
            throw JsonDataException("Required property 'emailChanged' missing at ${reader.path}"),

        phoneChanged = phoneChanged ?:
            throw JsonDataException("Required property 'phoneChanged' missing at ${reader.path}"),

        verifyEmail = verifyEmail ?:
            throw JsonDataException("Required property 'verifyEmail' missing at ${reader.path}"),

        verifyPhone = verifyPhone ?:
            throw JsonDataException("Required property 'verifyPhone' missing at ${reader.path}")
    )
    return result
  }

  override fun toJson(writer: JsonWriter, value: UpdateAccountCheck?) {
    // A null value is refused; wrap this adapter with nullSafe() to write a JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value.success)
    writer.name("nameChanged")
    booleanAdapter.toJson(writer, value.nameChanged)
    writer.name("emailChanged")
    booleanAdapter.toJson(writer, value.emailChanged)
    writer.name("phoneChanged")
    booleanAdapter.toJson(writer, value.phoneChanged)
    writer.name("verifyEmail")
    booleanAdapter.toJson(writer, value.verifyEmail)
    writer.name("verifyPhone")
    booleanAdapter.toJson(writer, value.verifyPhone)
    writer.endObject()
  }

  override fun toString(): String = buildString {
    append("GeneratedJsonAdapter(").append("UpdateAccountCheck").append(')')
  }
}
