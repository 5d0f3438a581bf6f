/*
 * Converts InstitutionSettings to and from a JSON object with Moshi. The constructor looks up one
 * child adapter per value type, and both fromJson and toJson send every property through these
 * shared adapters. Reading matches each key against a fixed option table and collects values into
 * local variables. Only after the closing brace are those values laid over a default
 * InstitutionSettings, so absent keys keep their defaults. Non-null properties reject an explicit
 * JSON null, while nullable ones record whether their key appeared at all. Writing always emits
 * all sixteen properties in one fixed order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class InstitutionSettingsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InstitutionSettings>() {
    /**
     * selectName returns a name's position in this table, and the when branches in fromJson are
     * keyed by those positions. Inserting or reordering a name shifts every later index and routes
     * values into the wrong variables. Keys must match the JSON exactly.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("counselorChat",
            "emergencyChat", "tipChat", "headerLogo", "hexColorEmergency", "hexColorPrimary",
            "hexColorHeader", "localEmergencyNumber", "colorStyleInverted", "institutionId",
            "institutionName", "emergencySliderEnabled", "isSelectedForRegistration",
            "liveVideoEnabled", "institutionContactName", "institutionContactNumbers")

    /**
     * A single adapter serves all seven Boolean properties; the name passed is just the first
     * property that uses it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "counselorChat")

    /**
     * Serves the four nullable strings headerLogo, hexColorHeader, localEmergencyNumber and
     * institutionContactName, where a null result is kept as a real value.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "headerLogo")

    /**
     * Serves hexColorEmergency, hexColorPrimary and institutionName. The adapter can still return
     * null for a JSON null, which is why each use checks for it and throws.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "hexColorEmergency")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "institutionId")

    /**
     * Built from a parameterized List<String> type so that each element is read and written as a
     * string.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "institutionContactNumbers")

    /**
     * Each local starts as null, meaning the key has not been seen. If a key repeats, the later
     * value wins because each branch overwrites its local. A JSON null for any non-null property
     * throws JsonDataException, citing the reader path.
     */
    override fun fromJson(reader: JsonReader): InstitutionSettings {
        var counselorChat: Boolean? = null
        var emergencyChat: Boolean? = null
        var tipChat: Boolean? = null
        var headerLogo: String? = null
        var hexColorEmergency: String? = null
        var hexColorPrimary: String? = null
        var hexColorHeader: String? = null
        var localEmergencyNumber: String? = null
        var colorStyleInverted: Boolean? = null
        var institutionId: Int? = null
        var institutionName: String? = null
        var emergencySliderEnabled: Boolean? = null
        var isSelectedForRegistration: Boolean? = null
        var liveVideoEnabled: Boolean? = null
        var institutionContactName: String? = null
        var institutionContactNumbers: List<String>? = null
        // Nullable properties track whether they were present, so an explicit null overrides the default
        var headerLogoSet = false
        var hexColorHeaderSet = false
        var localEmergencyNumberSet = false
        var institutionContactNameSet = false
        var institutionContactNumbersSet = false
        // Fails unless the next token opens an object, so a bare array or primitive is rejected
        // before any property is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns 0 to 15 for known names and -1 for anything else, leaving an unknown name
            // unconsumed.
            when (reader.selectName(options)) {
                0 -> {
                    counselorChat = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'counselorChat' was null at ${reader.path}")
                }
                1 -> {
                    emergencyChat = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'emergencyChat' was null at ${reader.path}")
                }
                2 -> {
                    tipChat = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'tipChat' was null at ${reader.path}")
                }
                3 -> {
                    // A null result is accepted here, and setting the flag makes an explicit null
                    // replace the default instead of falling back to it.
                    headerLogo = nullableStringAdapter.fromJson(reader)
                    headerLogoSet = true
                }
                4 -> {
                    hexColorEmergency = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'hexColorEmergency' was null at ${reader.path}")
                }
                5 -> {
                    hexColorPrimary = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'hexColorPrimary' was null at ${reader.path}")
                }
                6 -> {
                    hexColorHeader = nullableStringAdapter.fromJson(reader)
                    hexColorHeaderSet = true
                }
                7 -> {
                    localEmergencyNumber = nullableStringAdapter.fromJson(reader)
                    localEmergencyNumberSet = true
                }
                8 -> {
                    colorStyleInverted = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'colorStyleInverted' was null at ${reader.path}")
                }
                9 -> {
                    institutionId = intAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'institutionId' was null at ${reader.path}")
                }
                10 -> {
                    institutionName = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'institutionName' was null at ${reader.path}")
                }
                11 -> {
                    emergencySliderEnabled = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'emergencySliderEnabled' was null at ${reader.path}")
                }
                12 -> {
                    isSelectedForRegistration = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'isSelectedForRegistration' was null at ${reader.path}")
                }
                13 -> {
                    liveVideoEnabled = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
                            "Non-null value 'liveVideoEnabled' was null at ${reader.path}")
                }
                14 -> {
                    institutionContactName = nullableStringAdapter.fromJson(reader)
                    institutionContactNameSet = true
                }
                15 -> {
                    institutionContactNumbers = nullableListOfStringAdapter.fromJson(reader)
                    institutionContactNumbersSet = true
                }
                -1 -> {
                    // The name must be consumed before skipValue can discard its value. Nested
                    // objects and arrays are skipped whole, so extra server fields do not break
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace; no fallback is applied until the whole object has been read.
        reader.endObject()
        // Missing properties fall back to the defaults of InstitutionSettings
        val settings = InstitutionSettings()
        // Example: for {"tipChat":true,"headerLogo":null}, tipChat becomes true and headerLogo
        // becomes null because its flag is set. Every other field, including hexColorHeader whose
        // flag stayed false, keeps the default. A contact-number list that was present is copied
        // into a mutable list.
        return settings.copy(
                counselorChat = counselorChat ?: settings.counselorChat,
                emergencyChat = emergencyChat ?: settings.emergencyChat,
                tipChat = tipChat ?: settings.tipChat,
                headerLogo = if (headerLogoSet) headerLogo else settings.headerLogo,
                hexColorEmergency = hexColorEmergency ?: settings.hexColorEmergency,
                hexColorPrimary = hexColorPrimary ?: settings.hexColorPrimary,
                hexColorHeader = if (hexColorHeaderSet) hexColorHeader else settings.hexColorHeader,
                localEmergencyNumber = if (localEmergencyNumberSet) localEmergencyNumber
                        else settings.localEmergencyNumber,
                colorStyleInverted = colorStyleInverted ?: settings.colorStyleInverted,
                institutionId = institutionId ?: settings.institutionId,
                institutionName = institutionName ?: settings.institutionName,
                emergencySliderEnabled = emergencySliderEnabled ?: settings.emergencySliderEnabled,
                isSelectedForRegistration = isSelectedForRegistration
                        ?: settings.isSelectedForRegistration,
                liveVideoEnabled = liveVideoEnabled ?: settings.liveVideoEnabled,
                institutionContactName = if (institutionContactNameSet) institutionContactName
                        else settings.institutionContactName,
                institutionContactNumbers = if (institutionContactNumbersSet) institutionContactNumbers?.toMutableList()
                        else settings.institutionContactNumbers)
    }

    /**
     * Null properties are handed to the child adapters like any other value. A null value itself
     * throws, so callers that need to write null must wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: InstitutionSettings?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the option table used for reading.
        writer.beginObject()
        writer.name("counselorChat")
        booleanAdapter.toJson(writer, value.counselorChat)
        writer.name("emergencyChat")
        booleanAdapter.toJson(writer, value.emergencyChat)
        writer.name("tipChat")
        booleanAdapter.toJson(writer, value.tipChat)
        writer.name("headerLogo")
        nullableStringAdapter.toJson(writer, value.headerLogo)
        writer.name("hexColorEmergency")
        stringAdapter.toJson(writer, value.hexColorEmergency)
        writer.name("hexColorPrimary")
        stringAdapter.toJson(writer, value.hexColorPrimary)
        writer.name("hexColorHeader")
        nullableStringAdapter.toJson(writer, value.hexColorHeader)
        writer.name("localEmergencyNumber")
        nullableStringAdapter.toJson(writer, value.localEmergencyNumber)
        writer.name("colorStyleInverted")
        booleanAdapter.toJson(writer, value.colorStyleInverted)
        writer.name("institutionId")
        intAdapter.toJson(writer, value.institutionId)
        writer.name("institutionName")
        stringAdapter.toJson(writer, value.institutionName)
        writer.name("emergencySliderEnabled")
        booleanAdapter.toJson(writer, value.emergencySliderEnabled)
        writer.name("isSelectedForRegistration")
        booleanAdapter.toJson(writer, value.isSelectedForRegistration)
        writer.name("liveVideoEnabled")
        booleanAdapter.toJson(writer, value.liveVideoEnabled)
        writer.name("institutionContactName")
        nullableStringAdapter.toJson(writer, value.institutionContactName)
        writer.name("institutionContactNumbers")
        nullableListOfStringAdapter.toJson(writer, value.institutionContactNumbers)
        writer.endObject()
    }

    /**
     * The capacity of 42 fits the 41 characters of the finished string.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("InstitutionSettings").append(')') }
}
