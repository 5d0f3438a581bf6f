/*
 * Converts institution feature lists and institution settings to and from JSON strings through one
 * shared Moshi instance that has no custom adapters. The deserializers never return null: null or
 * empty input, or a JSON null literal, gives an empty list or a default-constructed
 * InstitutionSettings instead.
 */
package com.melrorel.campusshield.Preferences

import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionSettings
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class Store {
    val moshi: Moshi = Moshi.Builder().build()

    fun serializeInstitutionFeatures(featureList: List<InstitutionFeatures>): String {
        // Moshi needs the parameterized List<InstitutionFeatures> type so it can pick an element
        // adapter. A bare List class would leave the element type unknown.
        val type = Types.newParameterizedType(List::class.java, InstitutionFeatures::class.java)
        val adapter: JsonAdapter<List<InstitutionFeatures>> = moshi.adapter(type)
        return adapter.toJson(featureList)
    }

    fun deserializeInstitutionFeatures(json: String?): List<InstitutionFeatures> {
        if (json == null || json == "") return ArrayList()
        val type = Types.newParameterizedType(List::class.java, InstitutionFeatures::class.java)
        val adapter: JsonAdapter<List<InstitutionFeatures>> = moshi.adapter(type)
        // Malformed JSON makes fromJson throw rather than return null, so only a literal null
        // falls back to the empty list here.
        return adapter.fromJson(json) ?: ArrayList()
    }

    fun serializeInstitutionSettings(institutionSettings: InstitutionSettings): String {
        var adapter = moshi.adapter(InstitutionSettings::class.java)
        return adapter.toJson(institutionSettings)
    }

    fun deserializeInstitutionSettings(json: String?): InstitutionSettings {
        // Built before the input check so that the empty-input path and the null-result path
        // return the same default.
        val default = InstitutionSettings()
        if (json == null || json == "") return default
        var adapter = moshi.adapter(InstitutionSettings::class.java)
        return adapter.fromJson(json) ?: default
    }
}
