/*
 * Converts ClaimTemperatureRequest to and from a JSON object with the keys code, assessmentId and
 * privacyLevel, using Moshi's String and Int adapters for the values. fromJson reads keys in any
 * order into nullable locals, drops unknown keys, and builds the request only after all three have
 * been seen. toJson writes all three keys in a fixed order. Both directions reject nulls rather
 * than pass them on.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class ClaimTemperatureRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ClaimTemperatureRequest>() {
        /**
         * The position of each key here is the index that selectName returns, so 0 is code, 1 is
         * assessmentId and 2 is privacyLevel; a reorder must be matched in fromJson's when.
         */
        private val options: JsonReader.Options = JsonReader.Options.of("code", "assessmentId", "privacyLevel")

        /**
         * One String adapter serves both code and privacyLevel.
         */
        private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "code")

        private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "assessmentId")

        /**
         * If a key repeats, the last value wins. For example,
         * {"code":"A","extra":1,"assessmentId":5,"privacyLevel":"x"} skips extra and yields code
         * A, assessmentId 5 and privacyLevel x.
         */
        override fun fromJson(reader: JsonReader): ClaimTemperatureRequest {
            var code: String? = null
            var assessmentId: Int? = null
            var privacyLevel: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    // An explicit JSON null fails here at once; a key that is absent fails later,
                    // when the object is built.
                    0 -> code = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                    1 -> assessmentId = intAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'assessmentId' was null at ${reader.path}")
                    2 -> privacyLevel = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'privacyLevel' was null at ${reader.path}")
                    -1 -> {
                        // selectName returns -1 without consuming the unknown name, so both the
                        // name and its value must be skipped for the loop to move on.
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // Any of the three still null means its key never appeared, and the matching "missing"
            // error is thrown.
            return ClaimTemperatureRequest(
                    code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
                    assessmentId = assessmentId
                            ?: throw JsonDataException("Required property 'assessmentId' missing at ${reader.path}"),
                    privacyLevel = privacyLevel
                            ?: throw JsonDataException("Required property 'privacyLevel' missing at ${reader.path}")
            )
        }

        /**
         * Null input throws; callers that need to write null must wrap the adapter with
         * nullSafe().
         */
        override fun toJson(writer: JsonWriter, value: ClaimTemperatureRequest?) {
            if (value == null) {
                throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
            }
            writer.beginObject()
            writer.name("code")
            stringAdapter.toJson(writer, value.code)
            writer.name("assessmentId")
            intAdapter.toJson(writer, value.assessmentId)
            writer.name("privacyLevel")
            stringAdapter.toJson(writer, value.privacyLevel)
            writer.endObject()
        }

        override fun toString(): String = "GeneratedJsonAdapter(ClaimTemperatureRequest)"
    }
