/*
 * Tests the app's OkHttp interceptors and ApiResultHandler against a local MockWebServer, under
 * Robolectric with a plain Application. Each test builds its own client from the interceptors it
 * needs, and the server is shut down after every test.
 */
package com.melrorel.campusshield.api

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun call(client: OkHttpClient) =
        client.newCall(Request.Builder().url(server.url("/Mobile/Test")).build()).execute()

    @Test
    fun authInterceptorSendsTokenOsAndLanguage() {
        server.enqueue(MockResponse().setBody("{}"))
        call(OkHttpClient.Builder().addInterceptor(BasicAuthInterceptor("911Auth", "token")).build())
        val sent = server.takeRequest()
        assertEquals("911Auth token", sent.getHeader("Authorization"))
        assertEquals("Android 35 (15)", sent.getHeader("OsInfo"))
        assertEquals("en_US", sent.getHeader("LanguageCode"))
    }

    @Test
    fun interceptorsTurnFailuresIntoSyntheticResponses() {
        val client = OkHttpClient.Builder().addInterceptor(ConnectionInterceptor())
            .addInterceptor(ResponseInterceptor()).build()
        server.enqueue(MockResponse().setBody("<html>gateway</html>"))
        assertEquals(419, call(client).code())
        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        assertEquals("""{"success":true}""", call(client).body()!!.string())
        // After shutdown, the next call cannot connect, so the code seen comes from the
        // interceptors alone.
        server.shutdown()
        assertEquals(420, call(client).code())
        val bare = OkHttpClient.Builder().addInterceptor(ConnectionInterceptor()).build()
        assertEquals(418, call(bare).code())
    }

    @Test
    fun resultHandlerGivesTheBodyOnlyOnSuccess() = runBlocking {
        val handler = ApiResultHandler()
        assertEquals("body", handler.safeApiCall({ Response.success("body") }, "error"))
        // A success with no body, such as 204, gives null too.
        assertNull(handler.safeApiCall({ Response.success<String>(204, null) }, "error"))
        // A 500 with an empty body also gives null instead of throwing.
        assertNull(handler.safeApiCall({
            Response.error<String>(500, okhttp3.ResponseBody.create(null, ""))
        }, "error"))
    }
}
