/*
 * Checks the resource overlay opened from the home screen. Its list shows each category's header
 * followed by that category's resources, and tapping a resource row fires a view intent for a file
 * under the backend's user_content/resources path. resourceList opens the overlay through
 * openFeature and returns its RecyclerView. Each test waits on the row texts with until before it
 * clicks any row. The second test adds two uncategorised records to institution 157 through
 * StandInBackend.inspect and removes them again in finally, so later tests see only the seeded
 * list.
 */
package com.melrorel.campusshield.featureOverlays.maps

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.featureOverlays.ResourceOverlayFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StandInBackend
import stubs.backend.rec
import java.net.URL

class ResourcesTest : MapsCase() {

    private fun resourceList(): RecyclerView {
        val overlay = openFeature<ResourceOverlayFragment>(home(), "resource", "Resources")
        return overlay.requireView().findViewById(R.id.resourceRecyclerView)
    }

    @Test
    fun resourcesAreListedByCategoryAndARowOpensItsFileOrLink() {
        val list = resourceList()
        // Rows run header, its resources, then the next header: 0 "Health", 1 "Counseling Center",
        // 2 "Safety", 3 "Campus safety guide", 4 "Visitor guide". So clickRow(list, 3) below opens
        // the guide and clickRow(list, 1) opens the counseling row.
        until { texts(list) == listOf("Health", "Counseling Center", "Safety", "Campus safety guide", "Visitor guide") }

        clickRow(list, 3)
        val file = awaitView()
        assertEquals("text/*", file.type)
        // The expected URLs are built from the backend's own baseUrl, so they match whatever host
        // and port this run serves on.
        val baseUrl = StandInBackend.inspect { it.baseUrl }
        assertEquals("$baseUrl/user_content/resources/campus-safety-guide.txt", file.dataString)
        // The viewer gets the guide the institution put up.
        assertTrue(URL(file.dataString).readText().startsWith("Campus safety guide:"))

        clickRow(list, 1)
        val link = awaitView()
        // This row's path also ends in .txt, yet its intent carries no MIME type, unlike row 3's.
        assertEquals("$baseUrl/user_content/resources/counseling-hours.txt", link.dataString)
        assertNull(link.type)
    }

    @Test
    fun uncategorisedResourcesComeFirstAndTheViewerFollowsTheExtension() {
        // Both records have category_id 0 and a null categoryName, the case this test expects to
        // be listed first under the general header.
        val added = listOf(
            rec("category_id" to 0, "title" to "Campus map", "description" to "Buildings", "icon" to "fa-map",
                "file" to "campus-map.png", "inst_id" to 157, "categoryName" to null),
            rec("category_id" to 0, "title" to "Code of conduct", "description" to "Rules", "icon" to "fa-book",
                "file" to "code-of-conduct.pdf", "inst_id" to 157, "categoryName" to null))
        StandInBackend.inspect { it.institutions.getValue(157).resources.addAll(added) }
        try {
            // An overlay closed before its list arrives lets the late list go.
            val main = home()
            // settle runs inside crashesDuring, after the inspect block returns, so a list
            // response handled after the overlay has closed is covered by the empty-crash check.
            val crashes = crashesDuring {
                StandInBackend.inspect {
                    openFeature<ResourceOverlayFragment>(main, "resource", "Resources")
                    main.findViewById<TextView>(R.id.closeResourceOverlay).performClick()
                    until { main.supportFragmentManager.findFragmentById(R.id.featureOverlay) == null }
                }
                settle()
            }
            assertEquals(emptyList<Throwable>(), crashes)

            val overlay = openFeature<ResourceOverlayFragment>(main, "resource", "Resources")
            val list = overlay.requireView().findViewById<RecyclerView>(R.id.resourceRecyclerView)
            // Eight rows come from 2 seeded headers plus 3 seeded resources, and one general
            // header plus the 2 added records.
            until { list.adapter!!.itemCount == 8 }
            // The general header is the general_resources string, capitalised, ahead of the two
            // added titles.
            until { texts(list).take(3) == listOf(app.getString(R.string.general_resources).capitalize(), "Campus map", "Code of conduct") }

            clickRow(list, 1)
            val image = awaitView()
            assertTrue(image.dataString!!.endsWith("/user_content/resources/campus-map.png"))
            assertEquals("image/*", image.type)

            // Row 2 is the .pdf file. Its intent gets no type.
            clickRow(list, 2)
            val pdf = awaitView()
            assertTrue(pdf.dataString!!.endsWith("/user_content/resources/code-of-conduct.pdf"))
            assertNull(pdf.type)
        } finally {
            // Runs even when an assertion fails, so institution 157 keeps only its seeded
            // resources for later tests.
            StandInBackend.inspect { it.institutions.getValue(157).resources.removeAll(added) }
        }
    }
}
