/*
 * Fetches the institution self assessments through ApiResultHandler.safeApiCall and stores them on
 * the fragment. It then fills the fragment's roleSelectionRecyclerView with a LinearLayoutManager
 * and a RoleSelectionAdapter built from the fragment's distinct roles.
 */
package com.melrorel.campusshield.featureOverlays

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler

class AssessmentsLoader(private val fragment: AssessmentOverlayFragment, private val thisView: AssessmentOverlayFragment) {

    suspend fun load() {
        val apiResultHandler = ApiResultHandler()
        val result = apiResultHandler.safeApiCall({ fragment.fetchAssessments() }, "Error getting institution self assessments")
        // The fragment field is assigned before getDistinctRoles is called for the adapter below.
        fragment.assessments = result

        fragment.viewManager = LinearLayoutManager(fragment.context)
        fragment.viewAdapter = RoleSelectionAdapter(thisView, fragment.getDistinctRoles(), fragment.primaryColor)

        fragment.recyclerView = fragment.mainInflater.findViewById<RecyclerView>(R.id.roleSelectionRecyclerView).apply {
            layoutManager = fragment.viewManager
            adapter = fragment.viewAdapter
        }
    }
}
