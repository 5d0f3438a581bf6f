package com.melrorel.campusshield.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Converts any failure in the rest of the chain into a synthetic response so that callers see a
 * status code instead of an exception.
 */
class ConnectionInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        //fire off the request to the server & get the response

        val request = chain.request()

        //[IMPORTANT] if the request fails, a 'fake' response that the api doesn't actually return
        // is built and returned instead, so callers can treat it as a network connection error

        val response = try {
            // Interceptors added after this one in the builder also run inside this call, so their
            // exceptions are caught here too.
            chain.proceed(request)
        } catch (e: Throwable) {
            // Code 418 is outside 2xx, so ApiResultHandler treats it as a failure and returns
            // null.
            return Response.Builder()
                .code(418)
                .protocol(Protocol.HTTP_2)
                .message("Network Connection Error")
                .body(ResponseBody.create(MediaType.get("text/html; charset=utf-8"), ""))
                .request(chain.request())
                .build()
        }

        return response
    }
}
