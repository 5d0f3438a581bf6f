/*
 * Converts MassNote to and from JSON objects with Moshi. Each key is matched by index against a
 * fixed name table and decoded through a delegate adapter for its type. The value is held in a
 * nullable local until the object closes, and only then is the MassNote built, so a missing
 * required key fails after the whole object is read. Unknown keys are skipped. Writing emits all
 * six keys in declaration order and rejects a null top-level value.
 */
package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class MassNoteJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MassNote>() {
    /**
     * selectName returns the position in this list, so its order must match the when branches in
     * fromJson: 0 is sendNotificationId, 5 is createdAt, and -1 means no match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("sendNotificationId", "sendAttemptId", "subject",
        "body", "safetyPolling", "createdAt")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
        "sendNotificationId")

    /**
     * This one String delegate is shared by sendAttemptId, body and createdAt, even though it is
     * looked up under the first name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "sendAttemptId")

    /**
     * Same lookup as stringAdapter. The difference is at the call site, where subject gets no null
     * check, so a JSON null is kept.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "subject")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "safetyPolling")

    override fun fromJson(reader: JsonReader): MassNote? {
        // A null local means the key has not been seen yet. A duplicate key overwrites the earlier
        // value, so the last one wins.
        var sendNotificationId: Int? = null
        var sendAttemptId: String? = null
        var subject: String? = null
        var body: String? = null
        var safetyPolling: Boolean? = null
        var createdAt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once. For example,
                // {"sendNotificationId":null} throws before any later keys are read.
                0 -> sendNotificationId = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sendNotificationId' was null at ${reader.path}")
                1 -> sendAttemptId = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'sendAttemptId' was null at ${reader.path}")
                // subject stays null both when the key is absent and when its value is JSON null.
                2 -> subject = nullableStringAdapter.fromJson(reader)
                3 -> body = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'body' was null at ${reader.path}")
                4 -> safetyPolling = booleanAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'safetyPolling' was null at ${reader.path}")
                5 -> createdAt = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone leaves the value pending, so skipping the value too puts the
                    // reader at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the whole object reaches here as null and throws. Arguments are
        // checked in order, so an object with only body and createdAt fails on sendNotificationId
        // first.
        return MassNote(
            sendNotificationId ?: throw JsonDataException("Required property 'sendNotificationId' missing at ${reader.path}"),
            sendAttemptId ?: throw JsonDataException("Required property 'sendAttemptId' missing at ${reader.path}"),
            subject,
            body ?: throw JsonDataException("Required property 'body' missing at ${reader.path}"),
            safetyPolling ?: throw JsonDataException("Required property 'safetyPolling' missing at ${reader.path}"),
            createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: MassNote?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sendNotificationId")
        intAdapter.toJson(writer, value.sendNotificationId)
        writer.name("sendAttemptId")
        stringAdapter.toJson(writer, value.sendAttemptId)
        writer.name("subject")
        // A null subject goes through the null-accepting delegate, so it is written as null or
        // dropped according to the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.subject)
        writer.name("body")
        stringAdapter.toJson(writer, value.body)
        writer.name("safetyPolling")
        booleanAdapter.toJson(writer, value.safetyPolling)
        writer.name("createdAt")
        stringAdapter.toJson(writer, value.createdAt)
        writer.endObject()
    }

    /**
     * Gives a readable name when the adapter is logged or printed.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(MassNote)"
    }
}
