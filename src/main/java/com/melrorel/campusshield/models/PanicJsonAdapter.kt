/*
 * Reads and writes Panic as JSON with Moshi. fromJson walks the object once, matches each key
 * against a fixed option list and stores the value in a local. It builds Panic only after
 * endObject. toJson writes all eleven keys in the same order and emits null for absent optional
 * fields. Three shared adapters cover the field types: one for Int, one for nullable Double and
 * one for nullable String. Only institutionId and activationType are required.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("unused")
class PanicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Panic>() {
    /**
     * A name's position in this list is the index selectName returns, and the when-branches in
     * fromJson rely on it: institutionId is 0 and activationType is 10.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("institutionId", "lng", "lat",
        "bssid", "fullName", "email", "phone", "udid", "securePin", "mobileAuthToken",
        "activationType")


    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "institutionId")

    /**
     * Double::class.javaObjectType requests the boxed Double type, so this adapter can read and
     * write null for lng and lat.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(),
        "lng")


    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "bssid")
    override fun fromJson(reader: JsonReader): Panic {
        // Each field starts as null, so after the loop a null required field means its key never
        // appeared.
        var institutionId: Int? = null
        var lng: Double? = null
        var lat: Double? = null
        var bssid: String? = null
        var fullName: String? = null
        var email: String? = null
        var phone: String? = null
        var udid: String? = null
        var securePin: String? = null
        var mobileAuthToken: String? = null
        var activationType: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null for a required Int fails here, while a missing key fails later, when
                // Panic is built.
                0 -> institutionId = this.intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'institutionId' was null at ${reader.path}")
                // Optional fields keep a JSON null as null, and a repeated key overwrites the
                // earlier value.
                1 -> lng = this.nullableDoubleAdapter.fromJson(reader)
                2 -> lat = this.nullableDoubleAdapter.fromJson(reader)
                3 -> bssid = this.nullableStringAdapter.fromJson(reader)
                4 -> fullName = this.nullableStringAdapter.fromJson(reader)
                5 -> email = this.nullableStringAdapter.fromJson(reader)
                6 -> phone = this.nullableStringAdapter.fromJson(reader)
                7 -> udid = this.nullableStringAdapter.fromJson(reader)
                8 -> securePin = this.nullableStringAdapter.fromJson(reader)
                9 -> mobileAuthToken = this.nullableStringAdapter.fromJson(reader)
                10 -> activationType = this.intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'activationType' was null at ${reader.path}")
                -1 -> {
                    // Unknown keys come back as index -1 and are dropped with their values; for
                    // example, an extra "extra":1 entry leaves the result unchanged.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Panic(
            institutionId = institutionId ?: throw JsonDataException("Required property 'institutionId' missing at ${reader.path}"),
            lng = lng,
            lat = lat,
            bssid = bssid,
            fullName = fullName,
            email = email,
            phone = phone,
            udid = udid,
            securePin = securePin,
            mobileAuthToken = mobileAuthToken,
            activationType = activationType ?: throw JsonDataException("Required property 'activationType' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: Panic?) {
        // A null Panic cannot be written directly; the exception message points to nullSafe() for
        // that case.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("institutionId")
        this.intAdapter.toJson(writer, value.institutionId)
        writer.name("lng")
        this.nullableDoubleAdapter.toJson(writer, value.lng)
        writer.name("lat")
        this.nullableDoubleAdapter.toJson(writer, value.lat)
        writer.name("bssid")
        this.nullableStringAdapter.toJson(writer, value.bssid)
        writer.name("fullName")
        this.nullableStringAdapter.toJson(writer, value.fullName)
        writer.name("email")
        this.nullableStringAdapter.toJson(writer, value.email)
        writer.name("phone")
        this.nullableStringAdapter.toJson(writer, value.phone)
        writer.name("udid")
        this.nullableStringAdapter.toJson(writer, value.udid)
        writer.name("securePin")
        this.nullableStringAdapter.toJson(writer, value.securePin)
        writer.name("mobileAuthToken")
        this.nullableStringAdapter.toJson(writer, value.mobileAuthToken)
        writer.name("activationType")
        this.intAdapter.toJson(writer, value.activationType)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Panic)"
}
