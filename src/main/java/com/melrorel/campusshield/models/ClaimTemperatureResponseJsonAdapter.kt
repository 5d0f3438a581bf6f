/*
 * Reads and writes ClaimTemperatureResponse as a JSON object with the keys success, inRange and
 * id. success goes through a primitive Boolean adapter and must be present and non-null. inRange
 * and id use boxed-type adapters that accept null, so a missing key and an explicit null both
 * leave them null. toJson writes all three keys in a fixed order and passes null to the writer
 * when an optional value is absent.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class ClaimTemperatureResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ClaimTemperatureResponse>() {
        private val options: JsonReader.Options = JsonReader.Options.of("success", "inRange", "id")

        private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")

        /**
         * javaObjectType asks Moshi for the boxed java.lang.Boolean adapter, which accepts null;
         * the primitive Boolean::class.java used for success would not.
         */
        private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
                moshi.adapter(Boolean::class.javaObjectType, emptySet(), "inRange")

        private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "id")

        override fun fromJson(reader: JsonReader): ClaimTemperatureResponse {
            var success: Boolean? = null
            var inRange: Boolean? = null
            var id: Int? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    0 -> success = booleanAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'success' was null at ${reader.path}")
                    // There is no null check here, unlike success, so {"inRange":null} and an
                    // absent inRange give the same result.
                    1 -> inRange = nullableBooleanAdapter.fromJson(reader)
                    2 -> id = nullableIntAdapter.fromJson(reader)
                    -1 -> {
                        // Unknown names are not consumed by selectName, so the name and its value
                        // are both skipped here.
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // For example, {"success":true} yields (true, null, null), while {"inRange":false}
            // throws because success is missing.
            return ClaimTemperatureResponse(
                    success = success ?: throw JsonDataException("Required property 'success' missing at ${reader.path}"),
                    inRange = inRange,
                    id = id
            )
        }

        /**
         * Null input throws; wrap the adapter with nullSafe() to write a null response.
         */
        override fun toJson(writer: JsonWriter, value: ClaimTemperatureResponse?) {
            if (value == null) {
                throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
            }
            writer.beginObject()
            writer.name("success")
            booleanAdapter.toJson(writer, value.success)
            writer.name("inRange")
            nullableBooleanAdapter.toJson(writer, value.inRange)
            writer.name("id")
            nullableIntAdapter.toJson(writer, value.id)
            writer.endObject()
        }

        override fun toString(): String = "GeneratedJsonAdapter(ClaimTemperatureResponse)"
    }
