/*
 * Converts PanicAttachments to and from JSON with Moshi. fromJson streams the object's fields,
 * matches each name against a fixed option list and reads every value through one shared String
 * adapter. toJson writes both fields back under the same keys and in the same order. Both fields
 * must be present and non-null when reading, so a missing or null value fails with
 * JsonDataException.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("unused")
class PanicAttachmentsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PanicAttachments>() {
    /**
     * selectName returns indices 0 and 1 from this list, and the when-branches in fromJson depend
     * on them, so the order here must match those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "AttachmentIds")


    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "sessionId")

    override fun fromJson(reader: JsonReader): PanicAttachments {
        var sessionId: String? = null
        var AttachmentIds: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> sessionId = this.stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sessionId' was null at ${reader.path}")
                1 -> AttachmentIds = this.stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'attachmentIds' was null at ${reader.path}")
                -1 -> {
                    // Names outside the option list come back as index -1 and are skipped along
                    // with their values, so extra keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PanicAttachments(
            sessionId = sessionId ?: throw JsonDataException("Required property 'sessionId' missing at ${reader.path}"),
            attachmentIds = AttachmentIds ?: throw JsonDataException("Required property 'attachmentIds' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: PanicAttachments?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sessionId")
        this.stringAdapter.toJson(writer, value.sessionId)
        writer.name("AttachmentIds")
        this.stringAdapter.toJson(writer, value.attachmentIds)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PanicAttachments)"
}
