/*
 * Converts CheckInParams to and from JSON with Moshi, using JSON keys that match the class's
 * capitalised property names. fromJson reads keys in any order, matches each against a fixed name
 * table, and passes each value to a string, list-of-string or int adapter, storing results in
 * nullable locals. Only after the object closes does it build CheckInParams, failing if any of the
 * eight fields is missing. toJson writes all eight keys in declaration order. No field accepts
 * null in either direction.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class CheckInParamsJsonAdapter(moshi: Moshi) : JsonAdapter<CheckInParams>() {
  /**
   * Index matters: selectName returns a position in this list, for example 6 for "LanguageCodes",
   * and the when branches in fromJson depend on these numbers.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("BundleId", "AuthToken",
      "PushToken", "AppVersion", "OsVersion", "DeviceName", "LanguageCodes", "MobileInstitutionId")

  /**
   * One adapter serves all six string fields; the trailing argument only names a property for
   * error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "BundleId")

  /**
   * Types.newParameterizedType builds the type List<String>; a plain List::class lookup would lose
   * the element type.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "LanguageCodes")

  /**
   * Looked up by the primitive int class; a JSON null still yields null here, which fromJson
   * rejects.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "MobileInstitutionId")

  override fun fromJson(reader: JsonReader): CheckInParams {
    // Null means "not seen yet"; a repeated key overwrites the earlier value.
    var BundleId: String? = null
    var AuthToken: String? = null
    var PushToken: String? = null
    var AppVersion: String? = null
    var OsVersion: String? = null
    var DeviceName: String? = null
    var LanguageCodes: List<String>? = null
    var MobileInstitutionId: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> BundleId = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'BundleId' was null at ${reader.path}")
        1 -> AuthToken = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'AuthToken' was null at ${reader.path}")
        2 -> PushToken = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'PushToken' was null at ${reader.path}")
        3 -> AppVersion = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'AppVersion' was null at ${reader.path}")
        4 -> OsVersion = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'OsVersion' was null at ${reader.path}")
        5 -> DeviceName = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'DeviceName' was null at ${reader.path}")
        // The list adapter checks each element as a string; the whole list being null is rejected
        // here, and an empty array [] is accepted as an empty list.
        6 -> LanguageCodes = listOfStringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'LanguageCodes' was null at ${reader.path}")
        // A numeric value that does not fit in an int, such as 3000000000, fails inside intAdapter
        // rather than being truncated.
        7 -> MobileInstitutionId = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'MobileInstitutionId' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both name and value keeps the reader aligned, so extra keys from the server
          // do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-field check runs after endObject; with {"BundleId":"x"} alone, the first error
    // raised names AuthToken.
    return CheckInParams(
        BundleId = BundleId ?: throw JsonDataException("Required property 'BundleId' missing at ${reader.path}"),
        AuthToken = AuthToken ?: throw JsonDataException("Required property 'AuthToken' missing at ${reader.path}"),
        PushToken = PushToken ?: throw JsonDataException("Required property 'PushToken' missing at ${reader.path}"),
        AppVersion = AppVersion ?: throw JsonDataException("Required property 'AppVersion' missing at ${reader.path}"),
        OsVersion = OsVersion ?: throw JsonDataException("Required property 'OsVersion' missing at ${reader.path}"),
        DeviceName = DeviceName ?: throw JsonDataException("Required property 'DeviceName' missing at ${reader.path}"),
        LanguageCodes = LanguageCodes ?: throw JsonDataException("Required property 'LanguageCodes' missing at ${reader.path}"),
        MobileInstitutionId = MobileInstitutionId ?: throw JsonDataException("Required property 'MobileInstitutionId' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: CheckInParams?) {
    // Null input is refused; callers that need to write null must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("BundleId")
    stringAdapter.toJson(writer, value.BundleId)
    writer.name("AuthToken")
    stringAdapter.toJson(writer, value.AuthToken)
    writer.name("PushToken")
    stringAdapter.toJson(writer, value.PushToken)
    writer.name("AppVersion")
    stringAdapter.toJson(writer, value.AppVersion)
    writer.name("OsVersion")
    stringAdapter.toJson(writer, value.OsVersion)
    writer.name("DeviceName")
    stringAdapter.toJson(writer, value.DeviceName)
    writer.name("LanguageCodes")
    // Each language code is written as a JSON string inside an array, for example ["en","fr"].
    listOfStringAdapter.toJson(writer, value.LanguageCodes)
    writer.name("MobileInstitutionId")
    intAdapter.toJson(writer, value.MobileInstitutionId)
    writer.endObject()
  }

  /**
   * The number passed to buildString is only an initial capacity; the text is
   * "GeneratedJsonAdapter(CheckInParams)".
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("CheckInParams").append(')')
  }
}
