package com.melrorel.campusshield.api

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import timber.log.Timber

// Replaces responses whose body contains HTML with an empty 419 response, and any failure
// while proceeding with an empty 420 response, so the request can fail without breaking the app.
class ResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        Timber.tag("Interceptor")
        val request: Request = chain.request()

        try {
            val response: Response = chain.proceed(request)
            val body: ResponseBody? = response.body()

            if (body != null) {
                // Necessary clone to check for buffered contents (only in the case of html responses)
                var buffer: okio.Buffer? = body.source()?.run {
                    // Requests the whole body so the buffer holds all of it; the source itself is
                    // left unread, so the caller can still consume the original body.
                    request(Long.MAX_VALUE) // request the entire body.
                    buffer()
                }
                val charset: Charset = body.contentType()?.charset(Charset.forName("UTF-8")) ?: Charset.defaultCharset()
                // Reads a clone of the buffer, leaving the buffered bytes in place for the
                // returned response. With no content-type charset, the platform default is used.
                var bodyString: String = buffer?.clone()?.readString(charset)!!

                // An html tag in any case, with or without attributes, marks an html page; the
                // original response is closed before it is replaced.
                if (bodyString.contains("<html", ignoreCase = true)) {
                    response.close()
                    return Response.Builder()
                            .code(419)
                            .protocol(Protocol.HTTP_2)
                            .message("Unknown API endpoint")
                            .body(ResponseBody.create(MediaType.get("text/html; charset=utf-8"),""))
                            .request(chain.request())
                            .build()
                }
            }
            return response
        } catch (e: Throwable) {
            Timber.e("Connection Intercepter: ${e.message}")
            return Response.Builder()
                    .code(420)
                    .protocol(Protocol.HTTP_2)
                    .message("Something went in ResponseInterceptor")
                    .body(ResponseBody.create(MediaType.get("text/html; charset=utf-8"),""))
                    .request(chain.request())
                    .build()
        }
    }
}
