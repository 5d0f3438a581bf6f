/*
 * Checks how Store reads institution data back. Null or empty input gives no features, and null,
 * empty or the literal "null" gives a default InstitutionSettings. Sparse JSON keeps the model's
 * defaults for absent fields and survives a serialize-then-deserialize round trip unchanged.
 */
package com.melrorel.campusshield.Preferences

import com.melrorel.campusshield.models.InstitutionSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest {
    private val store = Store()

    @Test
    fun missingValuesFallBackToDefaults() {
        assertTrue(store.deserializeInstitutionFeatures(null).isEmpty())
        assertTrue(store.deserializeInstitutionFeatures("").isEmpty())
        assertEquals(InstitutionSettings(), store.deserializeInstitutionSettings(null))
        assertEquals(InstitutionSettings(), store.deserializeInstitutionSettings(""))
        assertEquals(InstitutionSettings(), store.deserializeInstitutionSettings("null"))
    }

    @Test
    fun sparseSettingsKeepTheModelDefaults() {
        // Only two fields are given, so localEmergencyNumber must come from the model default,
        // which the test expects to be "911".
        val settings = store.deserializeInstitutionSettings("""{"institutionId":157,"institutionContactNumbers":["555"]}""")
        assertEquals(157, settings.institutionId)
        assertEquals("911", settings.localEmergencyNumber)
        assertEquals(mutableListOf("555"), settings.institutionContactNumbers)
        assertEquals(settings, store.deserializeInstitutionSettings(store.serializeInstitutionSettings(settings)))
    }
}
