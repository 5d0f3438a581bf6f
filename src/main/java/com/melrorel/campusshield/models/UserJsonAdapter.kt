package com.melrorel.campusshield.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Generated JSON adapter for the User data class using Moshi.
 * This adapter provides reflection-free JSON serialization/deserialization
 * for the User model class.
 */
class UserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<User>() {

    /**
     * Options for reading JSON field names from the incoming JSON stream.
     * These correspond to the property names in the User data class.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "firstName",
        "lastName",
        "email",
        "phone",
        "institutionId",
        "mobileAuthToken",
        "securePin",
        "userPhoto",
    )

    // Type-specific adapters for different property types
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "id")
    /**
     * Used only for firstName, lastName, email and phone, the four properties typed non-null in
     * User.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "firstName")
    /**
     * The same adapter serves mobileAuthToken, securePin and userPhoto, all of which may be null
     * or absent.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "mobileAuthToken")

    /**
     * Deserializes a JSON stream into a User object.
     * @param reader The JSON reader
     * @return A User instance; throws JsonDataException if a required property is null or missing
     */
    override fun fromJson(reader: JsonReader): User {
        // Variables to hold each property as they are encountered in the JSON stream
        var id: Int? = null
        // Kept nullable while reading so a missing field can be told apart from one that was read;
        // the check happens after endObject.
        var firstName: String? = null
        var lastName: String? = null
        var email: String? = null
        var phone: String? = null
        var institutionId: Int? = null
        var mobileAuthToken: String? = null
        var securePin: String? = null
        var userPhoto: String? = null

        reader.beginObject() // Reads the opening brace of the object
        while (reader.hasNext()) { // Loops through each name in the JSON object
            // Use selectName for property matching with pre-defined options
            when (reader.selectName(options)) {
                // The index is the position in options, so reordering that list without reordering
                // these branches swaps fields.
                0 -> id = nullableIntAdapter.fromJson(reader)
                // Required fields reject an explicit null value
                1 -> firstName = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'firstName' was null at ${reader.path}")
                // An explicit JSON null here throws at once, while an absent key throws only after
                // the whole object is read.
                2 -> lastName = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'lastName' was null at ${reader.path}")
                3 -> email = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'email' was null at ${reader.path}")
                4 -> phone = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'phone' was null at ${reader.path}")
                // Nullable fields accept an explicit null or a missing key alike, both ending as
                // null in User.
                5 -> institutionId = nullableIntAdapter.fromJson(reader)
                6 -> mobileAuthToken = nullableStringAdapter.fromJson(reader)
                7 -> securePin = nullableStringAdapter.fromJson(reader)
                8 -> userPhoto = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name - skip this name and its value
                    reader.skipName()
                    // Unknown keys are skipped with their values, so extra server fields never
                    // fail parsing.
                    reader.skipValue()
                }
            }
        }
        // Must run before building User so the reader is left past the closing brace even when a
        // required field is then reported missing.
        reader.endObject() // Reads the closing brace of the object
        // Create and return a new User instance using the values read from the JSON stream
        return User(
            id = id,
            firstName = firstName ?: throw JsonDataException("Required property 'firstName' missing at ${reader.path}"),
            lastName = lastName ?: throw JsonDataException("Required property 'lastName' missing at ${reader.path}"),
            email = email ?: throw JsonDataException("Required property 'email' missing at ${reader.path}"),
            phone = phone ?: throw JsonDataException("Required property 'phone' missing at ${reader.path}"),
            institutionId = institutionId,
            mobileAuthToken = mobileAuthToken,
            securePin = securePin,
            userPhoto = userPhoto,
        )
    }

    /**
     * Serializes a User object into a JSON stream.
     * @param writer The JSON writer
     * @param value The User instance to serialize (should not be null)
     */
    override fun toJson(writer: JsonWriter, value: User?) {
        // A null User is rejected here; callers wanting null output must wrap this adapter in
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject() // Writes the opening brace of the object
        // Write each field with its name and value
        writer.name("id")
        // Null properties are still written as name plus JSON null, not omitted, unless the writer
        // is set to drop nulls.
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("firstName")
        stringAdapter.toJson(writer, value.firstName)
        writer.name("lastName")
        stringAdapter.toJson(writer, value.lastName)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.name("institutionId")
        nullableIntAdapter.toJson(writer, value.institutionId)
        writer.name("mobileAuthToken")
        nullableStringAdapter.toJson(writer, value.mobileAuthToken)
        writer.name("securePin")
        nullableStringAdapter.toJson(writer, value.securePin)
        writer.name("userPhoto")
        nullableStringAdapter.toJson(writer, value.userPhoto)
        writer.endObject() // Writes the closing brace of the object
    }

    /**
     * Shows in Moshi error messages and debugging only.
     */
    override fun toString(): String = "GeneratedJsonAdapter(User)"
}
