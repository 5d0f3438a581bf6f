/*
 * Adds an Authorization header built from the user and password given at construction to every
 * request through an OkHttp client, along with OS and language headers.
 */
package com.melrorel.campusshield.api

import android.content.res.Resources
import android.os.Build

import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class BasicAuthInterceptor(user: String, password: String) : Interceptor {
    private val user: String = user
    private val password: String = password
    /**
     * The OS values and the system locale list are read once when the interceptor is built, so
     * later locale changes are not seen. osVersion reads like "33 (13)".
     */
    private val release = Build.VERSION.RELEASE
    private val sdkVersion = Build.VERSION.SDK_INT
    private val osVersion = sdkVersion.toString() + " (" + release + ")"
    private val localeList: LocaleListCompat =
        ConfigurationCompat.getLocales(Resources.getSystem().configuration)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val auth = "$user $password"
        val request = chain.request()
        val authenticatedRequest = request.newBuilder()
            .header("Authorization", auth)
            .header("OsInfo", "Android $osVersion")
            .header("LanguageCode", localeList[0].toString()).build()
        return chain.proceed(authenticatedRequest)
    }

}
