/*
 * Converts a BluetoothButton to and from a JSON object with Moshi. Reading collects each known key
 * into a nullable local, matched by its index in the options list, and skips any other key. Every
 * property except batteryVoltage must be present and non-null, or a JsonDataException names the
 * property and the reader path. Writing emits all ten properties in a fixed order. Both directions
 * share one Moshi adapter per value type, so properties of the same type use the same adapter.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BluetoothButtonJsonAdapter(moshi: Moshi) : JsonAdapter<BluetoothButton>() {
    /**
     * The order of these names sets the indices that selectName returns, so reordering them means
     * renumbering the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uuid", "publicKey", "macAddress", "name",
        "nickname", "batteryLife", "registrationDateMillis", "connectionState",
        "batteryVoltage", "sdk"
    )

    /**
     * This one adapter handles all five String properties, and "uuid" only labels it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "uuid")

    /**
     * This adapter is shared by batteryLife, connectionState and sdk.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "batteryLife")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
        emptySet(), "registrationDateMillis")

    /**
     * Using the boxed Float class gives an adapter that accepts and writes null, which
     * batteryVoltage needs.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
        emptySet(), "batteryVoltage")

    override fun fromJson(reader: JsonReader): BluetoothButton {
        // A local that is still null after the loop means its key never appeared, because a JSON
        // null for a required key is rejected inside the loop.
        var uuid: String? = null
        var publicKey: String? = null
        var macAddress: String? = null
        var name: String? = null
        var nickname: String? = null
        var batteryLife: Int? = null
        var registrationDateMillis : Double? = null
        var connectionState : Int? = null
        var batteryVoltage: Float? = null
        var sdk: Int? = null
        reader.beginObject()
        // If a key repeats, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 when the key is not listed.
            when (reader.selectName(options)) {
                0 -> uuid = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'uuid' was null at ${reader.path}")
                1 -> publicKey = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'publicKey' was null at ${reader.path}")
                2 -> macAddress = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'macAddress' was null at ${reader.path}")
                3 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                4 -> nickname = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'nickname' was null at ${reader.path}")
                5 -> batteryLife = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'batteryLife' was null at ${reader.path}")
                6 -> registrationDateMillis = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'registrationDateMillis' was null at ${reader.path}")
                7 -> connectionState = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'connectionState' was null at ${reader.path}")
                // batteryVoltage is the only property that accepts null, and an explicit null and
                // a missing key both leave it null.
                8 -> batteryVoltage = nullableFloatAdapter.fromJson(reader)
                9 -> sdk = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sdk' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value leaves the reader at the next key, so
                    // an unknown property cannot desync the loop.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required properties are checked in declaration order, so input missing both "name" and
        // "sdk" reports only 'name'.
        return BluetoothButton(
            uuid = uuid ?: throw JsonDataException("Required property 'uuid' missing at ${reader.path}"),
            publicKey = publicKey ?: throw JsonDataException("Required property 'publicKey' missing at ${reader.path}"),
            macAddress = macAddress ?: throw JsonDataException("Required property 'macAddress' missing at ${reader.path}"),
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            nickname = nickname ?: throw JsonDataException("Required property 'nickname' missing at ${reader.path}"),
            batteryLife = batteryLife ?: throw JsonDataException("Required property 'batteryLife' missing at ${reader.path}"),
            registrationDateMillis = registrationDateMillis ?: throw JsonDataException("Required property 'registrationDateMillis' missing at ${reader.path}"),
            connectionState = connectionState ?: throw JsonDataException("Required property 'connectionState' missing at ${reader.path}"),
            batteryVoltage = batteryVoltage,
            sdk = sdk ?: throw JsonDataException("Required property 'sdk' missing at ${reader.path}")
        )
    }

    /**
     * A null value throws here instead of writing JSON null, so nullable uses need a nullSafe
     * wrapper.
     */
    override fun toJson(writer: JsonWriter, value: BluetoothButton?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Names are written in the same order as the options list, and each property uses the same
        // adapter as when reading.
        writer.beginObject()
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("publicKey")
        stringAdapter.toJson(writer, value.publicKey)
        writer.name("macAddress")
        stringAdapter.toJson(writer, value.macAddress)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("nickname")
        stringAdapter.toJson(writer, value.nickname)
        writer.name("batteryLife")
        intAdapter.toJson(writer, value.batteryLife)
        writer.name("registrationDateMillis")
        doubleAdapter.toJson(writer, value.registrationDateMillis)
        writer.name("connectionState")
        intAdapter.toJson(writer, value.connectionState)
        writer.name("batteryVoltage")
        nullableFloatAdapter.toJson(writer, value.batteryVoltage)
        writer.name("sdk")
        intAdapter.toJson(writer, value.sdk)
        writer.endObject()
    }

    /**
     * Gives the adapter a readable name for logs and error messages.
     */
    override fun toString(): String = "GeneratedJsonAdapter(${BluetoothButton::class.java.simpleName})"
}
