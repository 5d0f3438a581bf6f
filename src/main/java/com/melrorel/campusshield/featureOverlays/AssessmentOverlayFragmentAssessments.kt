package com.melrorel.campusshield.featureOverlays

import com.melrorel.campusshield.models.Assessment

import retrofit2.Response

/**
 * Returns the raw Retrofit Response without wrapping it in safeApiCall, so the caller must check
 * isSuccessful and handle any exception.
 */
suspend fun AssessmentOverlayFragment.fetchAssessments(): Response<List<Assessment>> {
    return apiService.getAssessmentsAsync().await()
}
