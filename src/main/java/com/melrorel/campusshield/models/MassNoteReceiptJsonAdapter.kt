/*
 * Reads and writes MassNoteReceipt as a one-key JSON object through Moshi. fromJson walks the
 * keys, decodes sendNoteId with the Int delegate and skips anything else. The required check runs
 * only after the object closes. toJson refuses a null value and writes just the sendNoteId key.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MassNoteReceiptJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MassNoteReceipt>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sendNoteId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
        "sendNoteId")

    override fun fromJson(reader: JsonReader): MassNoteReceipt? {
        var sendNoteId: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present but null sendNoteId fails here, while an absent one fails at
                // construction below. For example, {"other":1} is skipped and then throws as
                // missing.
                0 -> sendNoteId = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sendNoteId' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return MassNoteReceipt(
            sendNoteId ?: throw JsonDataException("Required property 'sendNoteId' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: MassNoteReceipt?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sendNoteId")
        intAdapter.toJson(writer, value.sendNoteId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(MassNoteReceipt)"
    }
}
