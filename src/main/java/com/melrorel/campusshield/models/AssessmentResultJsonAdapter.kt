/*
 * Converts AssessmentResult to and from a JSON object with Moshi. Per-type adapters are fetched
 * once from the Moshi instance at construction and are reused for both reading and writing.
 * fromJson accepts keys in any order and matches each against a fixed names table by index. It
 * holds the values in local nullable variables and builds the data class only after the object
 * closes, throwing JsonDataException for any required property that is null or missing. toJson
 * writes the thirteen properties in a fixed order, passing the optional ones through nullable
 * adapters.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AssessmentResultJsonAdapter(moshi: Moshi) : JsonAdapter<AssessmentResult>() {
  /**
   * The position of each name here is the index selectName returns, from 0 for "id" to 12 for
   * "privacyLevel", so any reordering must be matched in the when branches of fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "userId", "role", "created",
      "valid", "updatedBy", "updatedTimestamp", "notes", "passed", "tempCheckId",
      "requireSelfAssessment", "requireTemperatureCheck", "privacyLevel")

  /**
   * The last argument only names the field in Moshi's error messages; one adapter per type is
   * shared by every property of that type, so this one also handles userId.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "role")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "valid")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "updatedBy")

  /**
   * javaObjectType asks for the boxed Boolean so the adapter can carry null; the primitive class
   * above is used for the required flags.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "passed")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "tempCheckId")

  override fun fromJson(reader: JsonReader): AssessmentResult {
    // Every local starts null, so after the loop null means the key never appeared or, for
    // optional fields, held null; a repeated key overwrites, so its last occurrence wins.
    var id: Int? = null
    var userId: Int? = null
    var role: String? = null
    var created: String? = null
    var valid: Boolean? = null
    var updatedBy: String? = null
    var updatedTimestamp: String? = null
    var notes: String? = null
    var passed: Boolean? = null
    var tempCheckId: Int? = null
    var requireSelfAssessment: Boolean? = null
    var requireTemperatureCheck: Boolean? = null
    var privacyLevel: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName consumes a matching key and returns its index, or returns -1 and leaves any
      // other key unread.
      when (reader.selectName(options)) {
        // A required field given an explicit null fails here at once with the JSON path, before
        // the missing-property checks run.
        0 -> id = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'id' was null at ${reader.path}")
        1 -> userId = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'userId' was null at ${reader.path}")
        2 -> role = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'role' was null at ${reader.path}")
        3 -> created = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'created' was null at ${reader.path}")
        4 -> valid = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'valid' was null at ${reader.path}")
        // Optional fields keep null, so an explicit null and an absent key both end as null.
        5 -> updatedBy = nullableStringAdapter.fromJson(reader)
        6 -> updatedTimestamp = nullableStringAdapter.fromJson(reader)
        7 -> notes = nullableStringAdapter.fromJson(reader)
        8 -> passed = nullableBooleanAdapter.fromJson(reader)
        9 -> tempCheckId = nullableIntAdapter.fromJson(reader)
        10 -> requireSelfAssessment =
            booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'requireSelfAssessment' was null at ${reader.path}")
        11 -> requireTemperatureCheck =
            booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                "Non-null value 'requireTemperatureCheck' was null at ${reader.path}")
        12 -> privacyLevel = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'privacyLevel' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName is needed because selectName left the unmatched key unread; skipValue then
          // drops its whole value, nested objects included, so extra keys do not fail parsing.
          reader.skipValue()
        }
      }
    }
    // Closing the object before construction moves the reader past it, so the errors below report
    // the object's path.
    reader.endObject()
    // Required fields are checked only here because keys may arrive in any order; e.g. an object
    // lacking "role" still reads every other key, then throws "Required property 'role' missing".
    return AssessmentResult(
      id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
      userId = userId ?: throw JsonDataException("Required property 'userId' missing at ${reader.path}"),
      role = role ?: throw JsonDataException("Required property 'role' missing at ${reader.path}"),
      created = created ?: throw JsonDataException("Required property 'created' missing at ${reader.path}"),
      valid = valid ?: throw JsonDataException("Required property 'valid' missing at ${reader.path}"),
      updatedBy = updatedBy,
      updatedTimestamp = updatedTimestamp,
      notes = notes,
      passed = passed,
      tempCheckId = tempCheckId,
      requireSelfAssessment = requireSelfAssessment ?: throw JsonDataException(
          "Required property 'requireSelfAssessment' missing at ${reader.path}"),
      requireTemperatureCheck = requireTemperatureCheck ?: throw JsonDataException(
          "Required property 'requireTemperatureCheck' missing at ${reader.path}"),
      privacyLevel = privacyLevel ?: throw JsonDataException(
          "Required property 'privacyLevel' missing at ${reader.path}")
    )
  }

  /**
   * A null value is refused outright; callers wanting null output must wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: AssessmentResult?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value.id)
    writer.name("userId")
    intAdapter.toJson(writer, value.userId)
    writer.name("role")
    stringAdapter.toJson(writer, value.role)
    writer.name("created")
    stringAdapter.toJson(writer, value.created)
    writer.name("valid")
    booleanAdapter.toJson(writer, value.valid)
    writer.name("updatedBy")
    // Optional properties use the nullable adapters, which accept null; whether a name with a null
    // value appears in the output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.updatedBy)
    writer.name("updatedTimestamp")
    nullableStringAdapter.toJson(writer, value.updatedTimestamp)
    writer.name("notes")
    nullableStringAdapter.toJson(writer, value.notes)
    writer.name("passed")
    nullableBooleanAdapter.toJson(writer, value.passed)
    writer.name("tempCheckId")
    nullableIntAdapter.toJson(writer, value.tempCheckId)
    writer.name("requireSelfAssessment")
    booleanAdapter.toJson(writer, value.requireSelfAssessment)
    writer.name("requireTemperatureCheck")
    booleanAdapter.toJson(writer, value.requireTemperatureCheck)
    writer.name("privacyLevel")
    stringAdapter.toJson(writer, value.privacyLevel)
    writer.endObject()
  }

  /**
   * The capacity 42 only presizes the builder; the result is always
   * "GeneratedJsonAdapter(AssessmentResult)".
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AssessmentResult").append(')') }
}
