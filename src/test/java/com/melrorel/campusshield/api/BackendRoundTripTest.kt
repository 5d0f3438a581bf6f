/*
 * Runs one whole sign-up through the app's real Retrofit client and SignalR hub against
 * StandInBackend. It checks the registration details, verifies the e-mail and then the phone with
 * codes read back from the backend, and confirms the registration to get a token. With that token
 * it makes an authenticated settings call and then sends a panic over the hub. Each step needs
 * what the one before it returned: the device id, then the token, then the user id that the
 * backend records.
 */
package com.melrorel.campusshield.api

import android.app.Application
import com.melrorel.campusshield.models.ConfirmRegistrationParams
import com.melrorel.campusshield.models.Panic
import com.melrorel.campusshield.models.RequestVerificationParams
import com.melrorel.campusshield.models.User
import com.melrorel.campusshield.models.VerificationParams
import com.melrorel.campusshield.services.SignalRService
import com.microsoft.signalr.HubConnectionState
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The app's own API and hub clients, pointed at the stand-in backend by the setting alone: sign up
 * with the codes the stand-in "sent", then an authenticated call and a panic over the hub.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendRoundTripTest {
    /**
     * The backend is started once, before any test in this class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            StandInBackend.start()
        }
    }

    /**
     * safeApiCall returns null on failure, so the !! after each call turns a failed request into a
     * test failure at that step.
     */
    private val handler = ApiResultHandler()

    @Test
    fun signUpThenSettingsAndPanic() = runBlocking {
        val email = "alex.rivera@example.edu"
        val phone = "+15555550199"
        // The same device id goes into both the verify and the confirm calls, which ties the
        // confirmation to the verified device.
        val deviceId = UUID.randomUUID().toString()
        val api = MelroRelApiService.getMelroRelApi()

        // As RegistrationActivity and VerificationActivity do: an institution address verifies the
        // e-mail, then the phone.
        val check = handler.safeApiCall({
            // A new user has no id or institution yet; the backend is expected to ask for a new
            // account with e-mail verification and no sign-in.
            api.checkRegistrationDetailsAsync(User(null, "Alex", "Rivera", email, phone, null, null, null, null)).await()
        }, "check")!!
        assertTrue(check.success && check.newAccount && check.verifyEmail && !check.shouldSignIn)
        var guid: String? = null
        // The e-mail is verified before the phone, so guid ends up holding the phone attempt's
        // value.
        for ((type, address) in listOf("email" to email, "phone" to phone)) {
            handler.safeApiCall({ api.requestVerificationAsync(RequestVerificationParams(type, "FrogShield", false, 0)).await() }, "request")
            // The code is read back from the backend for that address, just as the user would read
            // it from the message.
            val code = StandInBackend.lastSentCode(address)!!
            val attempt = handler.safeApiCall({
                api.verifyAsync(VerificationParams(type, code, false, "FrogShield", "4.0.11", null, "Android", "35 (15)",
                    "robolectric", null, null, null, deviceId, "com.noocellular.frogsafe", false)).await()
            }, "verify")!!
            assertTrue(attempt.success)
            guid = attempt.guid
        }
        assertNotNull(guid)

        val user = handler.safeApiCall({
            // This confirms institution 157 as a new account with no e-mail update, for the
            // verified device id and one language tag.
            api.confirmRegistrationAsync(ConfirmRegistrationParams(157, true, deviceId, false, listOf("en-US"))).await()
        }, "confirm")!!
        val token = user.mobileAuthToken!!
        // The token must be configured before the client is fetched again below, or the settings
        // call would carry no credentials.
        MelroRelApiService.configureMobileAuthToken(token)

        val settings = handler.safeApiCall({
            MelroRelApiService.getMelroRelApi().getInstitutionSettingsAsync(157).await()
        }, "settings")!!
        assertEquals(157, settings.institutionId)
        // The stand-in knew the caller by the token the rebuilt client sent.
        assertEquals(user.id, StandInBackend.inspect { s ->
            s.requestLog.last { it["path"] == "/mobile/getinstitutionsettings" }["userId"]
        })

        // As PanicService does: listen for PanicResult, open the hub, wait for CONNECTED, send MobilePanic.
        val signalRService = SignalRService("mass")
        // The hub callback runs off the test thread, so results cross to this thread through a
        // blocking queue.
        val results = LinkedBlockingQueue<List<String?>>()
        // The handler is registered before the connection opens, so an early PanicResult cannot be
        // missed; start is never null, but the number and session may be.
        signalRService.hubConnection.on("PanicResult", { start: String, number: String?, session: String? ->
            results.put(listOf(start, number, session))
        }, String::class.java, String::class.java, String::class.java)
        signalRService.openConnection()
        // This polls every 100 ms for at most 4.5 s. If the hub is still not connected by then,
        // the test goes on anyway and fails further down.
        val deadline = System.currentTimeMillis() + 4500
        while (signalRService.hubConnection.connectionState != HubConnectionState.CONNECTED && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        // The panic carries the same institution, e-mail, phone, device id and token that the
        // sign-up used.
        val panic = Panic(157, -71.095, 42.345, "", "Alex Rivera", email, phone, deviceId, "1234", token, 3)
        // The panic is sent as a JSON string built by a plain Moshi instance.
        signalRService.hubConnection.send("MobilePanic", Moshi.Builder().build().adapter(Panic::class.java).toJson(panic))

        // PanicService fails the panic if no answer comes within 6 seconds.
        val (start, number, session) = results.poll(6, TimeUnit.SECONDS)!!
        // start arrives as the string "true", not as a boolean.
        assertEquals("true", start)
        // The number returned must be the dispatch number stored for institution 157.
        assertEquals(StandInBackend.inspect { it.institutions[157]!!.dispatchNumber }, number)
        // The session id must key a panic that the backend recorded for this user.
        assertEquals(user.id, StandInBackend.inspect { it.panics[session]!!.userId })
        signalRService.closeConnection()
    }
}
