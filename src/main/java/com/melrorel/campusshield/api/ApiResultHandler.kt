/*
 * Wraps a suspend Retrofit call so callers get the decoded body on success or null otherwise.
 * safeApiResult sorts the response into Success or Error, and safeApiCall logs failures with the
 * caller's message.
 */
package com.melrorel.campusshield.api

import java.io.IOException

import retrofit2.Response

import timber.log.Timber

class ApiResultHandler {

    companion object {
        private const val TAG = "1.DataRepository"
    }

    /**
     * Returns null both for non-2xx responses and for 2xx responses without a body. Exceptions
     * thrown by call itself are not caught here.
     */
    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, errorMessage: String): T? {
        val result: Result<T> = safeApiResult(call, errorMessage)
        var data: T? = null

        when (result) {
            is Result.Success -> {
                data = result.data
            }

            is Result.Error -> {
                Timber.tag(TAG).d("$errorMessage & Exception - ${result.exception}")
            }
        }

        return data
    }

    private suspend fun <T : Any> safeApiResult(call: suspend () -> Response<T>, errorMessage: String): Result<T> {

        val response = call.invoke()

        // A 2xx with no body (for example 204) is an error here, so the caller gets null.
        if (response.isSuccessful) response.body()?.let { return Result.Success(it) }

        return Result.Error(IOException("Error Occurred during getting safe Api result, Custom ERROR - $errorMessage"))
    }

}
