/*
 * Declares the app's HTTP endpoints as a Retrofit interface, and its companion builds the single
 * shared client behind them. The companion's init builds the client once on first use.
 * configureMobileAuthToken stores a token and rebuilds the whole stack, so the token reaches
 * BasicAuthInterceptor as its password. Each request passes through BasicAuthInterceptor, then
 * ConnectionInterceptor, then ResponseInterceptor before the network, and any failure below
 * ConnectionInterceptor comes back as a 418 response. Most methods return a Deferred Response that
 * ApiResultHandler.safeApiCall can unwrap once awaited; two return the decoded body directly.
 */
package com.melrorel.campusshield.api

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.melrorel.campusshield.models.AccessPoint
import com.melrorel.campusshield.models.AnonymousAssessmentResult
import com.melrorel.campusshield.models.Assessment
import com.melrorel.campusshield.models.AssessmentResponse
import com.melrorel.campusshield.models.AssessmentResult
import com.melrorel.campusshield.models.AttachmentResponse
import com.melrorel.campusshield.models.BasicResponse
import com.melrorel.campusshield.models.BluetoothButton
import com.melrorel.campusshield.models.BusPin
import com.melrorel.campusshield.models.BusRoute
import com.melrorel.campusshield.models.BusStop
import com.melrorel.campusshield.models.Chat
import com.melrorel.campusshield.models.CheckInParams
import com.melrorel.campusshield.models.ClaimTemperatureRequest
import com.melrorel.campusshield.models.ClaimTemperatureResponse
import com.melrorel.campusshield.models.ConfirmRegistrationParams
import com.melrorel.campusshield.models.CurrentSafetyPollingStatus
import com.melrorel.campusshield.models.GeofenceChecker
import com.melrorel.campusshield.models.GeofenceResponse
import com.melrorel.campusshield.models.GetChatRoomParams
import com.melrorel.campusshield.models.GetUserListIdsParams
import com.melrorel.campusshield.models.GuestResponse
import com.melrorel.campusshield.models.InstitutionFeatures
import com.melrorel.campusshield.models.InstitutionIdAsParam
import com.melrorel.campusshield.models.InstitutionSettings
import com.melrorel.campusshield.models.IsPollActive
import com.melrorel.campusshield.models.ListIdResponse
import com.melrorel.campusshield.models.MassNote
import com.melrorel.campusshield.models.MassNoteReceipt
import com.melrorel.campusshield.models.NotificationList
import com.melrorel.campusshield.models.PanicAttachments
import com.melrorel.campusshield.models.PointOfInterest
import com.melrorel.campusshield.models.ProfilePicUploadResponse
import com.melrorel.campusshield.models.RegistrationCheck
import com.melrorel.campusshield.models.RemoveEmergencyContactParams
import com.melrorel.campusshield.models.RequestAppParams
import com.melrorel.campusshield.models.RequestVerificationParams
import com.melrorel.campusshield.models.Resource
import com.melrorel.campusshield.models.SafetyContact
import com.melrorel.campusshield.models.SafetyMapPin
import com.melrorel.campusshield.models.SafetyTimer
import com.melrorel.campusshield.models.SafetyTimerResponse
import com.melrorel.campusshield.models.SetUserListParams
import com.melrorel.campusshield.models.Tip
import com.melrorel.campusshield.models.TipCategory
import com.melrorel.campusshield.models.Tracker
import com.melrorel.campusshield.models.UpdateAccountCheck
import com.melrorel.campusshield.models.User
import com.melrorel.campusshield.models.VerificationAttempt
import com.melrorel.campusshield.models.VerificationParams

import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.JavaNetCookieJar
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

import timber.log.Timber

/**
 * Our Api Communication Layer
 */
interface MelroRelApiService {

    /**
     * Holds the process-wide client. Its properties and init run in declaration order on first
     * access to the companion, so mobileAuthToken is still null when the first client is built and
     * the password starts as an empty string.
     */
    companion object Factory {

        /**
         * Assigning this directly does not change the running client; only
         * configureMobileAuthToken rebuilds it with the new value.
         */
        var mobileAuthToken: String? = null

        /* Initialize Our API first */
        var melroRelApi: MelroRelApiService

        /**
         * Without JvmName, this function and the property's generated getter would both compile to
         * getMelroRelApi and clash on the JVM. Java callers therefore call melroRelApi().
         */
        @JvmName("melroRelApi")
        fun getMelroRelApi(): MelroRelApiService = melroRelApi

        init {
            // Timber.tag sets a tag for the next log call on this thread only. That call is the
            // first log inside configureConnection, not the message below.
            Timber.tag("API")
            melroRelApi = configureConnection()
            Timber.d("MelroRel API Initialized")
        }

        /**
         * Builds a new OkHttp client and Retrofit instance on every call, reading mobileAuthToken
         * at that moment, so nothing carries over from an earlier client.
         */
        private fun configureConnection(): MelroRelApiService {
            Timber.d("Creating retrofit client")
            // Creates a fresh in-memory cookie store that accepts cookies from every host. Because
            // each rebuild creates a new one, cookies stored earlier are lost when
            // configureMobileAuthToken runs.
            val cm =  CookieManager();
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            val jar : JavaNetCookieJar = JavaNetCookieJar(cm);
            val builder = OkHttpClient().newBuilder()
            // Added first, so its headers are on the request before ConnectionInterceptor and
            // ResponseInterceptor see it. The token is captured here as a fixed value, for example
            // an empty password while mobileAuthToken is null.
            builder.addInterceptor(BasicAuthInterceptor("911Auth", mobileAuthToken ?: ""))
            builder.cookieJar(jar)
            // Connect and write waits are capped at 10 seconds and reads at 30. A timeout throws
            // inside the chain, where ConnectionInterceptor turns it into its 418 response, so
            // safeApiCall returns null rather than throwing.
            builder.connectTimeout(10, TimeUnit.SECONDS)
            builder.writeTimeout(10, TimeUnit.SECONDS)
            builder.readTimeout(30, TimeUnit.SECONDS)
            // Placed after BasicAuthInterceptor and before ResponseInterceptor, so it catches
            // errors from ResponseInterceptor and from the network alike. Reordering would change
            // which failures become the 418 response.
            builder.addInterceptor(ConnectionInterceptor())
            builder.addInterceptor(ResponseInterceptor())
            val httpClient = builder.build()

            // Retrofit rejects a base URL whose path does not end with a slash. Moshi decodes
            // bodies into the model classes, and the coroutine adapter lets methods return
            // Deferred.
            return Retrofit.Builder()
                .client(httpClient)
                .baseUrl(com.melrorel.campusshield.BASE_URL)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build().create(MelroRelApiService::class.java)
        }

        /**
         * Callers holding the old melroRelApi keep using the client without the token; they must
         * read the property again.
         */
        fun configureMobileAuthToken(token: String) {
            // The token must be stored before the rebuild, because configureConnection reads
            // mobileAuthToken when it creates the BasicAuthInterceptor.
            mobileAuthToken = token
            melroRelApi = configureConnection()
        }
    }

    /**
     * Each endpoint is a plain function returning Deferred. The adapter sends the request as soon
     * as the method is called, and await() resolves to the Response even for 4xx or 5xx codes, so
     * callers must check isSuccessful.
     */
    @POST("Mobile/Guest")
    fun verifyGuestCodeAsync(
        @Body verificationParams: VerificationParams
    ) : Deferred<Response<GuestResponse>>

    /**
     * FormUrlEncoded sends phone as a form field in the request body rather than as JSON, so a
     * leading plus sign is percent-encoded.
     */
    @POST("Mobile/SignInRequest")
    @FormUrlEncoded
    fun signInRequestAsync(
        @Field("phone") phone: String
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckRegistrationDetails")
    fun checkRegistrationDetailsAsync(
        @Body user : User
    ) : Deferred<Response<RegistrationCheck>>

    @POST("Mobile/RequestVerification")
    fun requestVerificationAsync(
        @Body requestParams: RequestVerificationParams
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/Verify")
    fun verifyAsync(
        @Body verificationParams: VerificationParams
    ) : Deferred<Response<VerificationAttempt>>

    @POST("Mobile/ConfirmRegistration")
    fun confirmRegistrationAsync(
        @Body confirmRegistrationParams: ConfirmRegistrationParams
    ) : Deferred<Response<User>>

    /**
     * Sends no parameters, so the request carries only the headers from BasicAuthInterceptor and
     * any cookies held in the jar.
     */
    @GET("Mobile/GetUserBySession")
    fun getUserBySessionAsync(
    ) : Deferred<Response<User>>

    /**
     * institutionIds is a single string placed in the query with only URL encoding, so several ids
     * must already be combined into that string by the caller.
     */
    @GET("Mobile/GetInstitutions")
    fun getInstitutionsAsync(
        @Query("institutionIds") institutionIds: String
    ) : Deferred<Response<List<InstitutionSettings>>>

    @GET("Mobile/GetInstitutionSettings")
    fun getInstitutionSettingsAsync(
        @Query("institutionId") institutionId: Int
    ) : Deferred<Response<InstitutionSettings>>

    @POST("Mobile/RequestAppSettings")
    fun requestAppSettingsAsync(
        @Body requestAppParams: RequestAppParams
    ) : Deferred<Response<List<InstitutionFeatures>>>

    @POST("Mobile/AddEmergencyContact")
    fun addEmergencyContactAsync(
        @Body safetyContact: SafetyContact
    ) : Deferred<Response<SafetyContact>>

    @GET("Mobile/GetContactList")
    fun getContactListAsync(
    ) : Deferred<Response<List<SafetyContact>>>

    @POST("Mobile/RemoveEmergencyContact")
    fun removeEmergencyContactAsync(
        @Body removeEmergencyContactParams: RemoveEmergencyContactParams
    ) : Deferred<Response<BasicResponse>>

    @GET("Mobile/GetUserAccessPoints")
    fun getUserAccessPointsAsync(
    ) : Deferred<Response<List<AccessPoint>>>

    @POST("Mobile/InsertAccessPoint")
    fun insertAccessPointAsync(
        @Body accessPoint: AccessPoint
    ) : Deferred<Response<BasicResponse>>

    @GET("Mobile/GetSafetyMapPins")
    fun getSafetyMapPinsAsync(
    ) : Deferred<Response<List<SafetyMapPin>>>

    @POST("Mobile/GetChatRoom")
    fun getChatRoomAsync(
        @Body getChatRoomParams: GetChatRoomParams
    ) : Deferred<Response<List<Chat>>>

    @GET("Mobile/GetUniqueChats")
    fun getUniqueChatsAsync(
    ) : Deferred<Response<List<Chat>>>

    @GET("Mobile/GetNotificationLists")
    fun getNotificationListsAsync(
        @Query("institutionId") institutionId: Int
    ) : Deferred<Response<List<NotificationList>>>

    @GET("Mobile/GetTipCategories")
    fun getTipCategoriesAsync(
    ) : Deferred<Response<List<TipCategory>>>

    /**
     * Unlike most methods here, this returns the body type directly without Response. On a non-2xx
     * code, await() throws an HttpException instead of returning, and the result cannot be passed
     * to safeApiCall.
     */
    @POST("Mobile/SubmitTip")
    fun submitTipAsync(
        @Body tip: Tip
    ): Deferred<GetChatRoomParams>

    @POST("Mobile/UploadFiles")
    @Multipart
    fun uploadFilesAsync(
        @Part attachments: List<MultipartBody.Part>,
        @Part attachmentType: MultipartBody.Part
    ) : Deferred<Response<AttachmentResponse>>

    @POST("Mobile/UploadProfilePic")
    @Multipart
    fun uploadProfilePicAsync(
        @Part profilePic: MultipartBody.Part
    ) : Deferred<Response<ProfilePicUploadResponse>>

    @GET("Mobile/GetResources")
    fun getResourceListAsync(
    ) : Deferred<Response<List<Resource>>>

   @GET("BusTracker/GetBusRoutes")
    fun getBusRoutesAsync(
    ) : Deferred<Response<List<BusRoute>>>

   /**
    * routeId is sent as a query parameter, for example BusTracker/GetBusStops?routeId=7.
    */
   @GET("BusTracker/GetBusStops")
    fun getBusStopsAsync(
       @Query("routeId") routeId: Int
    ) : Deferred<Response<List<BusStop>>>

   @GET("BusTracker/GetBusLocations")
    fun getBusLocationsAsync(
    ) : Deferred<Response<List<BusPin>>>

    @POST("Mobile/SetUserLists")
    fun setUserListsAsync(
        @Body setUserListParams: SetUserListParams
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/GetUserListIds")
    fun getUserListIdsAsync(
        @Body getUserListIdsParams: GetUserListIdsParams
    ) : Deferred<Response<ListIdResponse>>

    /**
     * Both values go into the query string, so the email appears URL-encoded in the request URL
     * rather than in a body.
     */
    @GET("Mobile/GetUserPollingStatus")
    fun getPollingResultAsync(
        @Query("sendNoteId") sendNoteId: Int,
        @Query("email") email: String
    ) : Deferred<Response<CurrentSafetyPollingStatus>>

    @GET("Mobile/IsNoteActive")
    fun isPollActiveAsync(
        @Query("institutionId") institutionId: Int,
        @Query("sendNoteId") sendNoteId: Int,
    ) : Deferred<Response<IsPollActive>>

    /**
     * Like submitTipAsync, this returns the body without Response, so an error status surfaces as
     * an HttpException from await().
     */
    @POST("Mobile/Tracker")
    fun updateTrackerAsync(
        @Body tracker: Tracker
    ): Deferred<BasicResponse>

    @POST("Mobile/VerifyUpdateAccount")
    fun verifyUpdateAccountAsync(
        @Body verificationParams: VerificationParams
    ) : Deferred<Response<VerificationAttempt>>

    @POST("Mobile/UpdateDeviceUser")
    fun updateDeviceUserAsync(
        @Body institutionIdAsParam: InstitutionIdAsParam
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckUpdateAccountDetails")
    fun checkUpdateAccountDetailsAsync(
        @Body user : User
    ) : Deferred<Response<UpdateAccountCheck>>

    @POST("BluetoothButton/LinkButton")
    fun linkBluetoothButtonAsync(
        @Body bluetoothButton : BluetoothButton
    ) : Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/CheckIn")
    fun bluetoothCheckInAsync(
        @Body bluetoothButton : BluetoothButton
    ) : Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/DeLinkButton")
    fun deLinkBluetoothButtonAsync(
        @Body bluetoothButton : BluetoothButton
    ) : Deferred<Response<BasicResponse>>

    @POST("BluetoothButton/UpdateNickname")
    fun updateBluetoothNicknameAsync(
        @Body bluetoothButton : BluetoothButton
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/UpdatePanicAttachments")
    fun updatePanicAttachments(
        @Body panicAttachments : PanicAttachments
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/CheckIn")
    fun mobileCheckIn(
        @Body checkInParams: CheckInParams
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/EndSafetyTimer")
    fun endSafetyTimerAsync(
        @Body safetyTimer: SafetyTimer
    ) : Deferred<Response<BasicResponse>>

    @POST("Mobile/ExpireSafetyTimer")
    fun expireSafetyTimerAsync(
        @Body safetyTimer: SafetyTimer
    ) : Deferred<Response<BasicResponse>>

    /**
     * Start returns a SafetyTimerResponse, while end and expire return only a BasicResponse; all
     * three send the same SafetyTimer model.
     */
    @POST("Mobile/StartSafetyTimer")
    fun startSafetyTimerAsync(
        @Body safetyTimer: SafetyTimer
    ) : Deferred<Response<SafetyTimerResponse>>

    @POST("Mobile/CheckForGeofence")
    fun checkForGeofenceAsync(
        @Body geofenceChecker: GeofenceChecker
    ) : Deferred<Response<GeofenceResponse>>

    @GET("Mobile/GetUpdatedUserBySession")
    fun getUpdatedUserBySessionAsync(
    ) : Deferred<Response<User>>

    @GET("Mobile/RetrieveMissedNotifications")
    fun getMissedNotifications(): Deferred<Response<List<MassNote>>>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment that BASE_URL has. The same holds for every endpoint below that starts with a slash.
     */
    @POST("/Status/ReceivedPushNote")
    fun receivedPushNoteAsync(
        @Body massNoteReceipt: MassNoteReceipt,
    ) : Deferred<Response<BasicResponse>>

    @POST("/Mobile/InsertPointOfInterest")
    fun insertPointOfInterest(
        @Body poi: PointOfInterest
    ): Deferred<Response<BasicResponse>>

    @GET("/Mobile/GetUserPointsOfInterest")
    fun getUserPointsOfInterestAsync(
    ) : Deferred<Response<List<PointOfInterest>>>

    @GET("/Mobile/GetAssessments")
    fun getAssessmentsAsync(
    ) : Deferred<Response<List<Assessment>>>

    @POST("/SelfAssessment/SubmitAnonymousAssessmentResult")
    fun submitAnonymousAssessmentResultAsync(
        @Body assessmentResult: AnonymousAssessmentResult
    ) : Deferred<Response<BasicResponse>>

    @GET("/Mobile/GetUserAssessment")
    fun getUserAssessmentAsync(
    ) : Deferred<Response<AssessmentResult>>

    @POST("/Mobile/SubmitAssessmentResult")
    fun submitAssessmentResultAsync(
        @Body assessmentResult: AssessmentResult
    ) : Deferred<Response<AssessmentResponse>>

    @GET("/Mobile/DoesUserHavePointsOfInterest")
    fun doesUserHavePointsOfInterestAsync(
    ) : Deferred<Response<BasicResponse>>

    @POST("/Mobile/UpsertTemperatureResult")
    fun upsertTemperatureResultAsync(
        @Body assessmentResult: AssessmentResult
    ) : Deferred<Response<AssessmentResponse>>

    @POST("/Temperature/ClaimTemperatureReading")
    fun claimTemperatureReadingAsync(
        @Body claimTemperatureRequest: ClaimTemperatureRequest
    ) : Deferred<Response<ClaimTemperatureResponse>>

    @POST("/Mobile/DeleteUserPointOfInterest")
    fun deletePointOfInterestAsync(
        @Body poi: PointOfInterest
    ): Deferred<Response<BasicResponse>>

    /**
     * Unlike the endpoints just above, this path has no leading slash, so it resolves relative to
     * the full BASE_URL. The pin is sent as a form field.
     */
    @POST("Mobile/SetSecurePin")
    @FormUrlEncoded
    fun setSecurePinAsync(
        @Field("pin") pin: String
    ) : Deferred<Response<BasicResponse>>


}
