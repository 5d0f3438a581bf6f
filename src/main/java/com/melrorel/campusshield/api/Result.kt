/*
 * Wraps an outcome as either a successful value or a caught exception.
 */
package com.melrorel.campusshield.api

sealed class Result<out T> {
    data class Success<out T: Any>(val data: T): Result<T>()
    data class Error(val exception: Exception): Result<Nothing>()
}
