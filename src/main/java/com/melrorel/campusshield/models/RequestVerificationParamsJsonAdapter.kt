/*
 * Reads and writes RequestVerificationParams as a JSON object with the keys type, appName,
 * isUpdate and requestCount. fromJson gathers each value into a nullable local as names arrive in
 * any order and skips unknown names. It builds the object only after endObject, and throws
 * JsonDataException if a value is null or a field is absent. toJson emits the four keys in a fixed
 * order and refuses a null object.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RequestVerificationParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RequestVerificationParams>() {
    /**
     * Positions 0 to 3 here are the cases matched in fromJson's when, so reordering this list
     * without reordering those branches swaps fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type",
        "appName", "isUpdate", "requestCount")

    /**
     * One string adapter serves both type and appName; the explicit checks in fromJson make both
     * of them non-null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "type")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "isUpdate")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "requestCount")

    override fun toString(): String = buildString(46) {
            append("GeneratedJsonAdapter(").append("RequestVerificationParams")
            append(')')
        }

    override fun fromJson(reader: JsonReader): RequestVerificationParams {
        var type: String? = null
        var appName: String? = null
        var isUpdate: Boolean? = null
        var requestCount: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'type' was null at ${reader.path}")
                1 -> appName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'appName' was null at ${reader.path}")
                // The boolean adapter needs a JSON true or false; a quoted "true" fails inside the
                // adapter before it reaches this null check.
                2 -> isUpdate = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'isUpdate' was null at ${reader.path}")
                3 -> requestCount = intAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'requestCount' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required checks run in argument order after the object closes, so {"type":"a"} fails on
        // appName first.
        reader.endObject()
        return RequestVerificationParams(
            type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
            appName = appName ?: throw JsonDataException("Required property 'appName' missing at ${reader.path}"),
            isUpdate = isUpdate ?: throw JsonDataException("Required property 'isUpdate' missing at ${reader.path}"),
            requestCount = requestCount ?: throw JsonDataException(
                "Required property 'requestCount' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: RequestVerificationParams?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("appName")
        stringAdapter.toJson(writer, value.appName)
        writer.name("isUpdate")
        booleanAdapter.toJson(writer, value.isUpdate)
        writer.name("requestCount")
        intAdapter.toJson(writer, value.requestCount)
        writer.endObject()
    }
}
