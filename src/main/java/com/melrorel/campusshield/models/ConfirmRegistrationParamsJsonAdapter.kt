/*
 * Serialises ConfirmRegistrationParams as a JSON object with five keys and parses it back. Each
 * key's index in options selects a typed adapter. fromJson gathers values into nullable locals in
 * any order and skips unknown keys, then requires all five before building the object. The two
 * Boolean fields share one adapter, and the language list goes through a parameterised
 * List<String> adapter. toJson writes the keys in a fixed order, and each key spelled exactly like
 * its property.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class ConfirmRegistrationParamsJsonAdapter(moshi: Moshi) : JsonAdapter<ConfirmRegistrationParams>() {
        /**
         * Indices 0 to 4 match the when branches in fromJson. Matching is case-sensitive, so an
         * input key "languageCodes" counts as unknown, is skipped, and then fails as a missing
         * LanguageCodes.
         */
        private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "isNewAccount", "deviceId",
                "updateByPhone", "LanguageCodes")

        private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "institutionId")

        /**
         * Shared by isNewAccount and updateByPhone.
         */
        private val booleanAdapter: JsonAdapter<Boolean> =
                moshi.adapter(Boolean::class.java, emptySet(), "isNewAccount")

        private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceId")

        /**
         * Types.newParameterizedType builds the List<String> type so that Moshi returns a
         * collection adapter with String elements instead of one for a raw List.
         */
        private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
                Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "LanguageCodes")

        /**
         * If a key repeats, the last value wins; every field stays null until its key is read.
         */
        override fun fromJson(reader: JsonReader): ConfirmRegistrationParams {
            var institutionId: Int? = null
            var isNewAccount: Boolean? = null
            var deviceId: String? = null
            var updateByPhone: Boolean? = null
            var LanguageCodes: List<String>? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.selectName(options)) {
                    // An explicit JSON null for any of the five keys throws at once, before the
                    // object is built.
                    0 -> institutionId = intAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                    1 -> isNewAccount = booleanAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'isNewAccount' was null at ${reader.path}")
                    2 -> deviceId = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'deviceId' was null at ${reader.path}")
                    3 -> updateByPhone = booleanAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'updateByPhone' was null at ${reader.path}")
                    // An empty array [] gives an empty list and is accepted; only null or a
                    // missing key is rejected.
                    4 -> LanguageCodes = listOfStringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'LanguageCodes' was null at ${reader.path}")
                    -1 -> {
                        // selectName leaves an unknown name unconsumed, so both the name and the
                        // value are skipped to keep the reader in step.
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            // Checks run in argument order, so the first missing property names the error. For
            // example,
            // {"institutionId":3,"isNewAccount":true,"deviceId":"d","updateByPhone":false} throws
            // "Required property 'LanguageCodes' missing".
            return ConfirmRegistrationParams(
                    institutionId = institutionId
                            ?: throw JsonDataException("Required property 'institutionId' missing at ${reader.path}"),
                    isNewAccount = isNewAccount
                            ?: throw JsonDataException("Required property 'isNewAccount' missing at ${reader.path}"),
                    deviceId = deviceId
                            ?: throw JsonDataException("Required property 'deviceId' missing at ${reader.path}"),
                    updateByPhone = updateByPhone
                            ?: throw JsonDataException("Required property 'updateByPhone' missing at ${reader.path}"),
                    LanguageCodes = LanguageCodes
                            ?: throw JsonDataException("Required property 'LanguageCodes' missing at ${reader.path}")
            )
        }

        /**
         * Null input throws; wrap the adapter with nullSafe() if null must be written.
         */
        override fun toJson(writer: JsonWriter, value: ConfirmRegistrationParams?) {
            if (value == null) {
                throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
            }
            writer.beginObject()
            writer.name("institutionId")
            intAdapter.toJson(writer, value.institutionId)
            writer.name("isNewAccount")
            booleanAdapter.toJson(writer, value.isNewAccount)
            writer.name("deviceId")
            stringAdapter.toJson(writer, value.deviceId)
            writer.name("updateByPhone")
            booleanAdapter.toJson(writer, value.updateByPhone)
            writer.name("LanguageCodes")
            listOfStringAdapter.toJson(writer, value.LanguageCodes)
            writer.endObject()
        }

        /**
         * Returns a fixed label naming the model type, shown whenever the adapter is printed.
         */
        override fun toString(): String = "GeneratedJsonAdapter(ConfirmRegistrationParams)"
    }
