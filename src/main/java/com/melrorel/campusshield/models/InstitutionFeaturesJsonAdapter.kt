/*
 * Converts InstitutionFeatures to and from a JSON object through Moshi, one key per property.
 * fromJson accepts keys in any order by matching them against a fixed name list. It hands each
 * value to a per-type adapter built once from the Moshi instance, then builds the object from the
 * three required keys and overlays whichever optional keys were present. toJson writes all seven
 * keys in a fixed order.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InstitutionFeaturesJsonAdapter(
        moshi: Moshi
) : JsonAdapter<InstitutionFeatures>() {
    /**
     * The key order here fixes the indices selectName returns below, from feature at 0 to
     * invertedTileColor at 6; any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("feature", "label", "icon",
            "index", "url", "phone", "invertedTileColor")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "feature")

    /**
     * Used for icon, url and phone, whose JSON null is kept as null rather than rejected as it is
     * for the required strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "icon")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "index")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "invertedTileColor")

    override fun toString(): String = "GeneratedJsonAdapter(InstitutionFeatures)"

    override fun fromJson(reader: JsonReader): InstitutionFeatures {
        var feature: String? = null
        var label: String? = null
        var icon: String? = null
        // The Set flags record that a key appeared, so an explicit JSON null can be told apart
        // from an absent key.
        var iconSet = false
        var index: Int? = null
        var url: String? = null
        var urlSet = false
        var phone: String? = null
        var phoneSet = false
        // Left null when the key is absent, which later means keeping the constructor default.
        var invertedTileColor: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present with a JSON null fails at once, before the missing-key
                // check at the end; a repeated key simply overwrites the earlier value.
                0 -> feature = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'feature' was null at ${reader.path}")
                1 -> label = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'label' was null at ${reader.path}")
                // Example: {"icon": null} sets icon to null and iconSet to true, so the result has
                // a null icon even if the default is not null; leaving the key out keeps the
                // default.
                2 -> {
                    icon = nullableStringAdapter.fromJson(reader)
                    iconSet = true
                }
                3 -> index = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'index' was null at ${reader.path}")
                4 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    urlSet = true
                }
                5 -> {
                    phone = nullableStringAdapter.fromJson(reader)
                    phoneSet = true
                }
                6 -> invertedTileColor = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'invertedTileColor' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only the three required properties go to the constructor, so a missing one throws here
        // after the whole object has been read.
        val features = InstitutionFeatures(
                feature = feature ?: throw JsonDataException("Required property 'feature' missing at ${reader.path}"),
                label = label ?: throw JsonDataException("Required property 'label' missing at ${reader.path}"),
                index = index ?: throw JsonDataException("Required property 'index' missing at ${reader.path}")
        )
        // Fields absent from the JSON keep the constructor defaults
        return features.copy(
                icon = if (iconSet) icon else features.icon,
                url = if (urlSet) url else features.url,
                phone = if (phoneSet) phone else features.phone,
                invertedTileColor = invertedTileColor ?: features.invertedTileColor
        )
    }

    /**
     * Key order is fixed; whether null icon, url or phone values appear as JSON null depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: InstitutionFeatures?) {
        if (value == null) {
            // A null value is rejected rather than written; callers who need null support wrap the
            // adapter with nullSafe, as the message says.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("feature")
        stringAdapter.toJson(writer, value.feature)
        writer.name("label")
        stringAdapter.toJson(writer, value.label)
        writer.name("icon")
        nullableStringAdapter.toJson(writer, value.icon)
        writer.name("index")
        intAdapter.toJson(writer, value.index)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)
        writer.name("invertedTileColor")
        booleanAdapter.toJson(writer, value.invertedTileColor)
        writer.endObject()
    }
}
