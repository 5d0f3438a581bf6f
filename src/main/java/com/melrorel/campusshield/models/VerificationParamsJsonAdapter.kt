/*
 * Converts VerificationParams to and from a JSON object using Moshi's streaming reader and writer.
 * The Moshi instance given at construction supplies four per-type adapters once, and both
 * directions reuse them. fromJson matches each incoming name against a fixed option list, collects
 * values into nullable locals, and only after the object closes builds the model, failing on any
 * missing required property. toJson writes all fifteen properties in a fixed order through the
 * same adapters.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class VerificationParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VerificationParams>() {
  /**
   * Order matters: selectName returns the position of the matched name, and the when branches in
   * fromJson are keyed on these positions, e.g. "userId" is 5 and "skipDualVerification" is 14.
   * Inserting a name anywhere but the end shifts every later index, so the branches must be
   * renumbered with it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "token",
      "signIn", "appName", "appVersion", "userId", "osName", "osVersion", "deviceName",
      "authToken", "lastActivityLocation", "pushToken", "deviceId", "bundleId",
      "skipDualVerification")

  /**
   * Shared by every non-null String property; a null result is turned into a JsonDataException at
   * each call site rather than here.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "signIn")

  /**
   * javaObjectType asks for the boxed Integer type, so a JSON null can come back as a Kotlin null
   * for userId.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "userId")

  /**
   * Serves the three optional strings, authToken, lastActivityLocation and pushToken, whose null
   * results are stored as they are.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "authToken")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("VerificationParams").append(')') }

  /**
   * Properties may arrive in any order. If a name repeats, the later value overwrites the earlier
   * one. An explicit null for a required property throws at once, inside the loop. A required
   * property that is simply absent throws only after the whole object has been read.
   */
  override fun fromJson(reader: JsonReader): VerificationParams {
    var type: String? = null
    var token: String? = null
    var signIn: Boolean? = null
    var appName: String? = null
    var appVersion: String? = null
    var userId: Int? = null
    var osName: String? = null
    var osVersion: String? = null
    var deviceName: String? = null
    var authToken: String? = null
    var lastActivityLocation: String? = null
    var pushToken: String? = null
    var deviceId: String? = null
    var bundleId: String? = null
    var skipDualVerification: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        1 -> token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'token' was null at ${reader.path}")
        2 -> signIn = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'signIn' was null at ${reader.path}")
        3 -> appName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'appName' was null at ${reader.path}")
        4 -> appVersion = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'appVersion' was null at ${reader.path}")
        // Both an explicit null and an absent "userId" leave userId null, with no exception.
        5 -> userId = nullableIntAdapter.fromJson(reader)
        6 -> osName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'osName' was null at ${reader.path}")
        7 -> osVersion = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'osVersion' was null at ${reader.path}")
        8 -> deviceName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'deviceName' was null at ${reader.path}")
        9 -> authToken = nullableStringAdapter.fromJson(reader)
        10 -> lastActivityLocation = nullableStringAdapter.fromJson(reader)
        11 -> pushToken = nullableStringAdapter.fromJson(reader)
        12 -> deviceId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'deviceId' was null at ${reader.path}")
        13 -> bundleId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'bundleId' was null at ${reader.path}")
        14 -> skipDualVerification = booleanAdapter.fromJson(reader) ?:
            throw JsonDataException("Non-null value 'skipDualVerification' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name and its value must both be skipped; skipping only the name would leave the
          // value to be read as the next property name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required properties are checked here in declaration order, so JSON lacking both "token" and
    // "osName" reports only 'token'. The four optional fields default to null.
    return VerificationParams(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        token = token ?: throw JsonDataException("Required property 'token' missing at ${reader.path}"),
        signIn = signIn ?: throw JsonDataException("Required property 'signIn' missing at ${reader.path}"),
        appName = appName ?: throw JsonDataException("Required property 'appName' missing at ${reader.path}"),
        appVersion = appVersion ?: throw JsonDataException(
            "Required property 'appVersion' missing at ${reader.path}"),
        userId = userId,
        osName = osName ?: throw JsonDataException("Required property 'osName' missing at ${reader.path}"),
        osVersion = osVersion ?: throw JsonDataException(
            "Required property 'osVersion' missing at ${reader.path}"),
        deviceName = deviceName ?: throw JsonDataException(
            "Required property 'deviceName' missing at ${reader.path}"),
        authToken = authToken,
        lastActivityLocation = lastActivityLocation,
        pushToken = pushToken,
        deviceId = deviceId ?: throw JsonDataException("Required property 'deviceId' missing at ${reader.path}"),
        bundleId = bundleId ?: throw JsonDataException("Required property 'bundleId' missing at ${reader.path}"),
        skipDualVerification = skipDualVerification ?: throw JsonDataException(
            "Required property 'skipDualVerification' missing at ${reader.path}")
    )
  }

  /**
   * A null model is rejected outright; callers that need null output must wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: VerificationParams?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The optional properties are always handed to the writer, even when their value is null, so
    // the output key set does not depend on which fields are filled.
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.name("signIn")
    booleanAdapter.toJson(writer, value.signIn)
    writer.name("appName")
    stringAdapter.toJson(writer, value.appName)
    writer.name("appVersion")
    stringAdapter.toJson(writer, value.appVersion)
    writer.name("userId")
    nullableIntAdapter.toJson(writer, value.userId)
    writer.name("osName")
    stringAdapter.toJson(writer, value.osName)
    writer.name("osVersion")
    stringAdapter.toJson(writer, value.osVersion)
    writer.name("deviceName")
    stringAdapter.toJson(writer, value.deviceName)
    writer.name("authToken")
    nullableStringAdapter.toJson(writer, value.authToken)
    writer.name("lastActivityLocation")
    nullableStringAdapter.toJson(writer, value.lastActivityLocation)
    writer.name("pushToken")
    nullableStringAdapter.toJson(writer, value.pushToken)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value.deviceId)
    writer.name("bundleId")
    stringAdapter.toJson(writer, value.bundleId)
    writer.name("skipDualVerification")
    booleanAdapter.toJson(writer, value.skipDualVerification)
    writer.endObject()
  }
}
