// Stand-in backend (part of StandInBackend): the REST API of api/MelroRelApiService.kt and the
// files (logos, resources, profile pictures), served at the host root. Paths match without regard
// to case or a trailing slash. A 2xx always carries a complete JSON body; failures are 4xx.
package stubs.backend

import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.floor

class Rest(private val state: State, private val hub: Hub) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl.encodedPath().trimEnd('/').lowercase()
        if (path == "/${Hub.ROUTE}/negotiate") return hub.negotiate()
        if (path == "/${Hub.ROUTE}" && request.getHeader("Upgrade").equals("websocket", true)) return hub.upgrade(request)
        return synchronized(state) { Call(request, path).answer() }
    }

    private inner class Call(val request: RecordedRequest, val path: String) {
        val bytes: ByteArray = request.body.readByteArray()
        val body: Map<String, Any?> by lazy { parseBody() }
        var newCookie: String? = null

        val user: User? by lazy {
            val token = request.getHeader("Authorization")?.removePrefix("911Auth")?.trim().orEmpty()
            state.users.firstOrNull { token.isNotEmpty() && it.token == token }
                ?: session(false)?.takeIf { it.signedIn }?.let { state.user(it.userId) }
        }

        fun answer(): MockResponse {
            val response = route()
            state.requestLog += rec("method" to request.method, "path" to path, "userId" to user?.id,
                "status" to response.status.split(" ")[1].toInt())
            if (state.requestLog.size > 1000) state.requestLog.removeAt(0)
            newCookie?.let { response.addHeader("Set-Cookie", "$COOKIE=$it; Path=/; HttpOnly") }
            return response
        }

        private fun route(): MockResponse = when (path) {
            // Registration, verification, session
            "/mobile/checkregistrationdetails" -> checkRegistrationDetails()
            "/mobile/requestverification" -> requestVerification()
            "/mobile/verify" -> verify(update = false)
            "/mobile/verifyupdateaccount" -> verify(update = true)
            "/mobile/signinrequest" -> signInRequest()
            "/mobile/guest" -> guest()
            "/mobile/confirmregistration" -> confirmRegistration()
            "/mobile/getuserbysession", "/mobile/getupdateduserbysession" ->
                user?.let { ok(it.json()) } ?: fail(404, "No signed-in user")
            "/mobile/checkupdateaccountdetails" -> withUser { checkUpdateAccountDetails(it) }
            "/mobile/updatedeviceuser" -> withUser { u ->
                val inst = state.institutions[body.int("InstitutionId")]
                if (inst != null) u.institutionId = inst.id
                basic(inst != null, if (inst == null) "Unknown institution" else "")
            }
            "/mobile/setsecurepin" -> withUser { u -> u.securePin = body.str("pin"); basic(true) }
            "/mobile/checkin" -> {
                val u = state.users.firstOrNull { it.token != null && it.token == body.str("AuthToken") } ?: user
                u?.pushToken = body.str("PushToken")
                u?.checkIns?.add(rec("at" to now()).apply { putAll(body) })
                basic(u != null, if (u == null) "Unknown user" else "")
            }

            // Institutions
            "/mobile/getinstitutions" -> ok(query("institutionIds").orEmpty().split(",")
                .mapNotNull { state.institutions[it.trim().toIntOrNull()]?.settings })
            "/mobile/getinstitutionsettings" ->
                state.institutions[query("institutionId")?.toIntOrNull()]?.let { ok(it.settings) } ?: fail(404, "Unknown institution")
            "/mobile/requestappsettings" ->
                state.institutions[body.int("institutionId")]?.let { ok(it.features) } ?: fail(404, "Unknown institution")
            "/mobile/checkforgeofence" -> {
                val inst = state.institutions[body.int("institutionId")]
                ok(rec("success" to (inst != null && inside(inst.geofence, body.dbl("latitude") ?: 0.0, body.dbl("longitude") ?: 0.0))))
            }

            // Safety contacts, access points, points of interest
            "/mobile/addemergencycontact" -> withUser { u ->
                val contact = rec("contactFullName" to body.str("contactFullName").orEmpty(),
                    "contactPhone" to body.str("contactPhone").orEmpty(), "contactEmail" to body.str("contactEmail"),
                    "userId" to u.id, "id" to state.nextId(), "hasBeenChecked" to false)
                u.contacts += contact
                ok(contact)
            }
            "/mobile/getcontactlist" -> withUser { ok(it.contacts) }
            "/mobile/removeemergencycontact" -> withUser { u ->
                basic(u.contacts.removeAll { it["id"] == body.int("contactId") })
            }
            "/mobile/getuseraccesspoints" -> withUser { ok(it.accessPoints) }
            "/mobile/insertaccesspoint" -> withUser { u ->
                u.accessPoints.removeAll { it["bssid"] == body.str("bssid") }
                u.accessPoints += rec("alias" to body.str("alias"), "name" to body.str("name").orEmpty(),
                    "address" to body.str("address").orEmpty(), "bssid" to body.str("bssid").orEmpty(),
                    "ssid" to body.str("ssid"), "lat" to body.dbl("lat"), "lng" to body.dbl("lng"))
                basic(true)
            }
            "/mobile/insertpointofinterest" -> withUser { u ->
                u.pointsOfInterest += rec("id" to state.nextId(), "category" to body.str("category"), "name" to body.str("name"),
                    "address" to body.str("address"), "latitude" to body.dbl("latitude"), "longitude" to body.dbl("longitude"),
                    "bssid" to body.str("bssid"), "ssid" to body.str("ssid"), "appName" to body.str("appName"))
                basic(true)
            }
            "/mobile/getuserpointsofinterest" -> withUser { ok(it.pointsOfInterest) }
            "/mobile/doesuserhavepointsofinterest" -> withUser {
                basic(true, if (it.pointsOfInterest.isEmpty()) "False" else "True")
            }
            "/mobile/deleteuserpointofinterest" -> withUser { u ->
                val id = body.int("id") ?: 0
                basic(u.pointsOfInterest.removeAll {
                    if (id != 0) it["id"] == id else it["name"] == body.str("name") && it["address"] == body.str("address")
                })
            }

            // Institution content
            "/mobile/getsafetymappins" -> withInstitution { ok(it.mapPins) }
            "/mobile/getresources" -> withInstitution { ok(it.resources) }
            "/mobile/gettipcategories" -> withInstitution { ok(it.tipCategories) }
            "/mobile/getassessments" -> withInstitution { ok(it.assessments) }
            "/mobile/getnotificationlists" -> {
                val inst = state.institutions[query("institutionId")?.toIntOrNull()]
                ok(inst?.lists.orEmpty().map { LinkedHashMap(it).apply { put("hasBeenJoined", user?.listIds?.contains(it["id"]) == true) } })
            }
            "/bustracker/getbusroutes" -> withInstitution { inst -> ok(inst.busRoutes.map { rec("id" to it.id, "name" to it.name) }) }
            "/bustracker/getbusstops" -> withInstitution { inst ->
                ok(inst.busRoutes.firstOrNull { it.id == query("routeId")?.toIntOrNull() }?.stops.orEmpty())
            }
            "/bustracker/getbuslocations" -> withInstitution { inst -> ok(inst.busRoutes.map { busLocation(it) }) }

            // Notification lists, mass notes, safety polls
            "/mobile/setuserlists" -> {
                val u = user ?: state.users.firstOrNull { it.email.equals(body.str("email"), true) }
                val known = state.institutions[body.int("institutionId")]?.lists.orEmpty().map { it["id"] }
                u?.listIds?.clear()
                u?.listIds?.addAll(body.str("listIds").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in known })
                basic(u != null, if (u == null) "Unknown user" else "")
            }
            "/mobile/getuserlistids" -> {
                val u = user ?: state.users.firstOrNull { it.email.equals(body.str("email"), true) }
                u?.let { ok(rec("listIds" to it.listIds.joinToString(","))) } ?: fail(404, "Unknown user")
            }
            "/mobile/retrievemissednotifications" -> withInstitution { inst ->
                ok(inst.notes.filter { user!!.id !in it.receipts }.map { it.json() })
            }
            "/status/receivedpushnote" -> withUser { u ->
                val note = state.note(body.int("sendNoteId"))
                note?.receipts?.add(u.id)
                basic(note != null)
            }
            "/mobile/isnoteactive" -> {
                val note = state.note(query("sendNoteId")?.toIntOrNull())
                ok(rec("isActive" to (note != null && note.active && note.institutionId == query("institutionId")?.toIntOrNull())))
            }
            "/mobile/getuserpollingstatus" -> {
                val note = state.note(query("sendNoteId")?.toIntOrNull())
                ok(rec("status" to (note?.responses?.get(query("email").orEmpty().lowercase())?.get("status") ?: "unknown")))
            }

            // Chat and tips
            "/mobile/submittip" -> submitTip()
            "/mobile/getchatroom" -> ok(state.chats[body.str("sessionId")]?.messages.orEmpty())
            "/mobile/getuniquechats" -> withUser { u ->
                ok(state.chats.values.filter { it.userId == u.id && it.messages.isNotEmpty() }.map { it.messages.last() }
                    .sortedByDescending { it["created"] as String })
            }
            // A request over the server's limit is refused whole, as a web server does.
            "/mobile/uploadfiles" -> if (bytes.size > MAX_REQUEST_BYTES) fail(413, "Request too large") else {
                val ids = multipart().filter { it.filename != null }.map { part ->
                    val id = state.nextId()
                    state.attachments[id] = rec("id" to id, "filename" to part.filename, "contentType" to part.contentType,
                        "attachmentType" to multipart().firstOrNull { it.name == "attachmentType" }?.text(),
                        "userId" to user?.id) to part.content
                    id
                }
                ok(rec("attachmentIds" to ids.joinToString(",")))
            }
            "/mobile/uploadprofilepic" -> withUser { u ->
                val part = multipart().firstOrNull()
                if (part == null) fail(400, "No picture") else {
                    val name = "${u.id}-${state.nextId()}-${part.filename ?: "profile.jpg"}"
                    state.profilePictures[name] = part.content
                    u.userPhoto = name
                    ok(rec("success" to true, "profilePath" to name))
                }
            }

            // Panic and safety timer
            "/mobile/tracker" -> {
                val point = rec("at" to now()).apply { putAll(body) }
                val sessionId = body.str("sessionId")
                val target = state.panics[sessionId]?.trackerPoints
                    ?: state.timers.values.firstOrNull { it.sessionId == sessionId }?.trackerPoints ?: state.otherTrackerPoints
                target += point
                basic(true)
            }
            "/mobile/updatepanicattachments" -> {
                val panic = state.panics[body.str("sessionId")]
                panic?.attachmentIds = body.str("AttachmentIds").orEmpty()
                basic(panic != null)
            }
            "/mobile/startsafetytimer" -> {
                val timer = SafetyTimer(state.nextId(), UUID.randomUUID().toString(), user?.id, LinkedHashMap(body))
                state.timers[timer.id] = timer
                StandInBackend.log("safety timer ${timer.id} started for ${body.str("fullName")}, ${body.int("duration")} min")
                ok(rec("sessionId" to timer.sessionId, "timerId" to timer.id))
            }
            "/mobile/expiresafetytimer", "/mobile/endsafetytimer" -> {
                val timer = state.timers[body.int("id")]
                if (timer != null && timer.state == "running") {
                    timer.state = if (path.endsWith("expiresafetytimer")) "expired" else "ended"
                    if (timer.state == "expired") {
                        val ids = timer.timer.str("contactIds").orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }
                        val names = state.user(timer.userId)?.contacts?.filter { it["id"] in ids }?.map { it["contactFullName"] }
                        StandInBackend.log("safety timer ${timer.id} expired: notifying ${names ?: ids}")
                    }
                }
                basic(timer != null)
            }

            // Bluetooth panic buttons
            "/bluetoothbutton/linkbutton", "/bluetoothbutton/checkin", "/bluetoothbutton/updatenickname" -> withUser { u ->
                val mac = body.str("macAddress").orEmpty()
                val known = u.buttons[mac]
                if (known == null && !path.endsWith("linkbutton")) basic(false, "Button not linked") else {
                    val button = known ?: rec().also { u.buttons[mac] = it }
                    when {
                        path.endsWith("linkbutton") -> button.putAll(body)
                        path.endsWith("updatenickname") -> button["nickname"] = body.str("nickname")
                        else -> {
                            listOf("batteryLife", "connectionState", "batteryVoltage").forEach { button[it] = body.g(it) }
                            button["lastCheckIn"] = now()
                        }
                    }
                    basic(true)
                }
            }
            "/bluetoothbutton/delinkbutton" -> withUser { u -> basic(u.buttons.remove(body.str("macAddress")) != null) }

            // Self-assessment and temperature
            "/selfassessment/submitanonymousassessmentresult" -> {
                state.anonymousAssessmentResults += rec("at" to now()).apply { putAll(body) }
                basic(true)
            }
            "/mobile/getuserassessment" -> withUser { u ->
                u.assessmentResults.lastOrNull()?.let { ok(assessmentResult(u, it)) } ?: fail(404, "No assessment result")
            }
            "/mobile/submitassessmentresult", "/mobile/upserttemperatureresult" -> withUser { u ->
                val existing = if (path.endsWith("upserttemperatureresult")) u.assessmentResults.firstOrNull { it["id"] == body.int("id") } else null
                val result = existing ?: rec("id" to state.nextId(), "userId" to u.id, "_received" to now()).also { u.assessmentResults += it }
                result["role"] = body.str("role") ?: result["role"] ?: ""
                result["created"] = body.str("created") ?: body.str("createdAt") ?: result["created"] ?: now()
                (body.bool("passed") ?: body.bool("didPassAssessment"))?.let { result["passed"] = it }
                body.int("tempCheckId")?.let { result["tempCheckId"] = it }
                result["privacyLevel"] = body.str("privacyLevel") ?: result["privacyLevel"] ?: "Identified"
                result["requireSelfAssessment"] = body.bool("requireSelfAssessment") ?: result["requireSelfAssessment"] ?: true
                result["requireTemperatureCheck"] = body.bool("requireTemperatureCheck") ?: result["requireTemperatureCheck"] ?: false
                ok(rec("success" to true, "message" to "", "id" to result["id"]))
            }
            "/temperature/claimtemperaturereading" -> withInstitution { inst ->
                val reading = inst.temperatureReadings.firstOrNull { it["code"] == body.str("code") }
                if (reading == null) ok(rec("success" to false))
                else {
                    val free = reading["claimedBy"] == null
                    if (free) reading["claimedBy"] = user!!.id
                    ok(rec("success" to free, "inRange" to reading["inRange"], "id" to reading["id"]))
                }
            }

            else -> file() ?: fail(404, "Unknown endpoint")
        }

        // ---- registration and sign-in (the session, kept by cookie, holds who is being verified)

        private fun checkRegistrationDetails(): MockResponse {
            val email = body.str("email").orEmpty().trim()
            val phone = body.str("phone").orEmpty().trim()
            if (email.isEmpty() || phone.isEmpty()) {
                return ok(rec("success" to false, "newAccount" to false, "verifyEmail" to false, "updateEmail" to false,
                    "shouldSignIn" to false, "matchingInstitutions" to 0))
            }
            val byPhone = state.users.firstOrNull { samePhone(it.phone, phone) }
            val byEmail = state.users.firstOrNull { it.email.equals(email, true) }
            val updateEmail = byPhone != null && byPhone !== byEmail
            val shouldSignIn = (byPhone ?: byEmail) != null && !updateEmail
            val matching = state.institutions.values.count { email.substringAfter('@').lowercase() in it.emailDomains }
            val s = session(true)!!
            s.reset(null)
            s.registration = rec("firstName" to body.str("firstName").orEmpty(), "lastName" to body.str("lastName").orEmpty(),
                "email" to email, "phone" to phone, "existingUserId" to (if (updateEmail) byPhone!!.id else null))
            return ok(rec("success" to true, "newAccount" to ((byPhone ?: byEmail) == null), "verifyEmail" to (matching > 0),
                "updateEmail" to updateEmail, "shouldSignIn" to shouldSignIn, "matchingInstitutions" to matching))
        }

        private fun signInRequest(): MockResponse {
            val u = state.users.firstOrNull { samePhone(it.phone, body.str("phone").orEmpty()) }
                ?: return basic(false, "No account uses this phone number")
            val s = session(true)!!
            s.reset(u.id)
            sendCode(s, "phone", u.phone)
            return basic(true)
        }

        private fun guest(): MockResponse {
            val inst = state.institutions.values.firstOrNull { it.guestCode == body.str("token") }
                ?: return ok(rec("success" to false, "institutionId" to 0))
            val s = session(true)!!
            s.guestInstitutionId = inst.id
            // The guest goes on to verification: a code goes to the address being registered.
            s.registration?.let { sendCode(s, "phone", it.str("phone").orEmpty()) }
            return ok(rec("success" to true, "institutionId" to inst.id))
        }

        private fun requestVerification(): MockResponse {
            val s = session(false) ?: return basic(false, "No verification in progress")
            val type = body.str("type").orEmpty()
            val source = if (body.bool("isUpdate") == true) s.update else s.registration
            val to = source?.str(type) ?: state.user(s.userId)?.let { if (type == "email") it.email else it.phone }
            if (type !in listOf("email", "phone") || to.isNullOrBlank()) return basic(false, "Nothing to verify by $type")
            sendCode(s, type, to)
            return basic(true, "Code sent to $to")
        }

        private fun verify(update: Boolean): MockResponse {
            val s = session(false) ?: return ok(rec("success" to false))
            val type = body.str("type").orEmpty()
            val code = s.codes[type]
            if (code == null || code != body.str("token")) return ok(rec("success" to false))
            s.codes.remove(type)
            s.verified += type
            s.device = LinkedHashMap(body)
            val pending = s.update
            if (update && pending != null) {
                val needed = listOfNotNull("email".takeIf { pending["email"] != null }, "phone".takeIf { pending["phone"] != null })
                if (!s.verified.containsAll(needed)) return ok(rec("success" to true))
                val u = state.user(s.userId)!!
                pending.str("email")?.let { u.email = it }
                pending.str("phone")?.let { u.phone = it }
                s.update = null
                return ok(rec("success" to true, "guid" to u.guid))
            }
            s.complete = "phone" in s.verified || (body.bool("skipDualVerification") == true && "email" in s.verified)
            if (!s.complete) return ok(rec("success" to true))
            if (s.userId != null) s.signedIn = true
            val guid = state.user(s.userId)?.guid ?: s.registration?.getOrPut("guid") { UUID.randomUUID().toString() }
            return ok(rec("success" to true, "guid" to guid))
        }

        private fun confirmRegistration(): MockResponse {
            val s = session(false)
            if (s == null || !s.complete) return fail(403, "Not verified")
            val inst = state.institutions[body.int("institutionId")] ?: return fail(404, "Unknown institution")
            val reg = s.registration
            val existing = state.user(s.userId) ?: state.user(reg?.int("existingUserId"))
            val u = when {
                existing != null -> existing.apply {
                    if (reg != null && body.bool("updateByPhone") == true) {
                        firstName = reg.str("firstName").orEmpty(); lastName = reg.str("lastName").orEmpty()
                        email = reg.str("email").orEmpty()
                    }
                }
                reg != null -> User(state.nextId(), reg.str("firstName").orEmpty(), reg.str("lastName").orEmpty(),
                    reg.str("email").orEmpty(), reg.str("phone").orEmpty(), null).also { state.users += it }
                else -> return fail(403, "Not verified")
            }
            u.institutionId = inst.id
            u.token = UUID.randomUUID().toString()
            u.device = LinkedHashMap(s.device).apply { put("LanguageCodes", body.g("LanguageCodes")) }
            s.userId = u.id
            s.signedIn = true
            s.registration = null
            StandInBackend.log("${u.fullName()} <${u.email}> signed up with ${inst.name} (user ${u.id})")
            return ok(u.json())
        }

        private fun checkUpdateAccountDetails(u: User): MockResponse {
            val first = body.str("firstName") ?: u.firstName
            val last = body.str("lastName") ?: u.lastName
            val email = body.str("email") ?: u.email
            val phone = body.str("phone") ?: u.phone
            val nameChanged = first != u.firstName || last != u.lastName
            val emailChanged = !email.equals(u.email, true)
            val phoneChanged = !samePhone(phone, u.phone)
            val taken = state.users.any { it !== u && (emailChanged && it.email.equals(email, true) || phoneChanged && samePhone(it.phone, phone)) }
            if (taken) return ok(rec("success" to false, "nameChanged" to nameChanged, "emailChanged" to emailChanged,
                "phoneChanged" to phoneChanged, "verifyEmail" to false, "verifyPhone" to false))
            u.firstName = first
            u.lastName = last
            val s = session(true)!!
            s.reset(u.id)
            s.signedIn = true
            s.update = if (emailChanged || phoneChanged) rec("email" to email.takeIf { emailChanged }, "phone" to phone.takeIf { phoneChanged }) else null
            return ok(rec("success" to true, "nameChanged" to nameChanged, "emailChanged" to emailChanged,
                "phoneChanged" to phoneChanged, "verifyEmail" to emailChanged, "verifyPhone" to phoneChanged))
        }

        private fun sendCode(s: Session, type: String, to: String) {
            val code = String.format("%06d", random.nextInt(1_000_000))
            s.codes[type] = code
            state.sentCodes[addressKey(to)] = code
            StandInBackend.log("verification code for $to: $code")
        }

        // ---- tips

        private fun submitTip(): MockResponse {
            val u = user ?: state.users.firstOrNull { it.token != null && it.token == body.str("mobileAuthToken") }
            val categoryId = body.int("categoryId") ?: 0
            val chat = ChatSession(UUID.randomUUID().toString(), u?.id, body.int("institutionId") ?: u?.institutionId ?: 0,
                if (categoryId == 0) null else "tip")
            // A categorised tip opens its chat with the tip; a chat tip's first message follows over the hub.
            if (categoryId != 0) {
                chat.messages += rec("message" to body.str("message").orEmpty(), "user_type" to "appuser",
                    "mobileUserId" to (u?.id ?: 0), "created" to State.chatTime(), "sessionId" to chat.sessionId, "type" to "tip")
            }
            state.chats[chat.sessionId] = chat
            state.tips += rec("id" to state.nextId(), "sessionId" to chat.sessionId, "at" to now()).apply { putAll(body) }
            StandInBackend.log("tip in ${body.str("categoryName")} (session ${chat.sessionId})")
            return ok(rec("sessionId" to chat.sessionId))
        }

        // ---- computed answers

        private fun busLocation(route: BusRoute): Rec {
            // Each bus drives its stops in a loop, a minute from stop to stop.
            val t = (System.currentTimeMillis() - state.startedAt) / 60_000.0
            val from = route.stops[t.toInt() % route.stops.size]
            val to = route.stops[(t.toInt() + 1) % route.stops.size]
            val f = t - floor(t)
            fun at(key: String) = (from[key] as Double) + ((to[key] as Double) - (from[key] as Double)) * f
            return rec("name" to route.busName, "lat" to at("lat"), "lng" to at("lng"), "created" to now())
        }

        private fun assessmentResult(u: User, result: Rec): Rec {
            val assessment = state.institutions[u.institutionId]?.assessments?.firstOrNull { it["role"] == result["role"] }
            val hours = (assessment?.get("validDurationHours") as? Int ?: 24).toLong()
            val fresh = LocalDateTime.parse(result["_received"] as String).plusHours(hours) > LocalDateTime.now(ZoneOffset.UTC)
            val selfOk = result["requireSelfAssessment"] != true || result["passed"] == true
            val reading = state.institutions[u.institutionId]?.temperatureReadings?.firstOrNull { it["id"] == result["tempCheckId"] }
            val temperatureOk = result["requireTemperatureCheck"] != true || reading?.get("inRange") == true
            return LinkedHashMap(result).apply { put("valid", fresh && selfOk && temperatureOk) }
        }

        private fun file(): MockResponse? {
            val name = URLDecoder.decode(request.requestUrl.encodedPath().substringAfterLast('/'), "UTF-8")
            val folder = request.requestUrl.encodedPath().lowercase().substringBeforeLast('/') + "/"
            return when (folder) {
                "/user_content/logos/" -> state.institutions.values.firstOrNull { it.settings["headerLogo"] == name }
                    ?.let { binary("image/png", logo(it.settings["hexColorPrimary"] as String)) }
                "/user_content/resources/" -> state.institutions.values.firstNotNullOfOrNull { it.resourceFiles[name] }
                    ?.let { binary("text/plain; charset=utf-8", it.toByteArray()) }
                "/user_content/profiles/" -> state.profilePictures[name]?.let { binary("image/jpeg", it) }
                else -> null
            }
        }

        // ---- request helpers

        fun session(create: Boolean): Session? {
            val id = request.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
            state.sessions[id]?.let { return it }
            if (!create) return null
            return Session(UUID.randomUUID().toString()).also { state.sessions[it.id] = it; newCookie = it.id }
        }

        fun withUser(block: (User) -> MockResponse): MockResponse = user?.let(block) ?: fail(401, "Sign in first")

        fun withInstitution(block: (Institution) -> MockResponse): MockResponse =
            withUser { u -> state.institutions[u.institutionId]?.let(block) ?: fail(404, "No institution") }

        fun query(name: String): String? = request.requestUrl.let { url ->
            url.queryParameterNames().firstOrNull { it.equals(name, true) }?.let { url.queryParameter(it) }
        }

        private fun parseBody(): Map<String, Any?> {
            val text = String(bytes, Charsets.UTF_8)
            val type = request.getHeader("Content-Type").orEmpty()
            return when {
                type.startsWith("application/x-www-form-urlencoded") -> text.split("&").filter { it.contains("=") }
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                text.isBlank() -> emptyMap()
                else -> try {
                    @Suppress("UNCHECKED_CAST")
                    (anyAdapter.fromJson(text) as? Map<String, Any?>).orEmpty()
                } catch (e: Exception) {
                    emptyMap()
                }
            }
        }

        inner class Part(val name: String?, val filename: String?, val contentType: String?, val content: ByteArray) {
            fun text() = String(content, Charsets.UTF_8)
        }

        fun multipart(): List<Part> {
            val boundary = Regex("boundary=\"?([^\";]+)").find(request.getHeader("Content-Type").orEmpty())
                ?.groupValues?.get(1) ?: return emptyList()
            return String(bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1).mapNotNull { raw ->
                val part = raw.removePrefix("\r\n")
                val split = part.indexOf("\r\n\r\n")
                if (part.startsWith("--") || split < 0) return@mapNotNull null
                val headers = part.substring(0, split).split("\r\n")
                    .associate { it.substringBefore(":").trim().lowercase() to it.substringAfter(":").trim() }
                val disposition = headers["content-disposition"].orEmpty()
                Part(Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                    Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                    headers["content-type"],
                    part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }
        }
    }

    // ---- responses

    private fun ok(value: Any): MockResponse = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(anyAdapter.toJson(clean(value)))

    private fun basic(success: Boolean, message: String = ""): MockResponse = ok(rec("success" to success, "message" to message))

    private fun fail(code: Int, message: String): MockResponse = ok(rec("success" to false, "message" to message)).setResponseCode(code)

    private fun binary(type: String, bytes: ByteArray): MockResponse = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    /** Fields whose name starts with "_" are the server's own and are not sent. */
    private fun clean(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.filterKeys { !(it as String).startsWith("_") }.mapValues { clean(it.value) }
        is List<*> -> value.map { clean(it) }
        else -> value
    }

    /** A logo placeholder: one solid square in the institution's primary colour. */
    private fun logo(hex: String): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(hex); fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun inside(polygon: List<Pair<Double, Double>>, lat: Double, lng: Double): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val (latI, lngI) = polygon[i]
            val (latJ, lngJ) = polygon[j]
            if ((lngI > lng) != (lngJ > lng) && lat < (latJ - latI) * (lng - lngI) / (lngJ - lngI) + latI) inside = !inside
            j = i
        }
        return inside
    }

    companion object {
        const val COOKIE = "StandInSession"
        /** The largest request the server takes (4 MB, a web server's usual default). */
        const val MAX_REQUEST_BYTES = 4 * 1024 * 1024
        private val random = Random()
        val anyAdapter = Moshi.Builder().build().adapter(Any::class.java)

        fun now(): String = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)

        fun samePhone(a: String, b: String) = a.filter { it.isDigit() }.let { it.isNotEmpty() && it == b.filter { c -> c.isDigit() } }

        /** Where a code was sent: an e-mail address in lower case, or a phone number's digits. */
        fun addressKey(to: String) = if ('@' in to) to.trim().lowercase() else to.filter { it.isDigit() }
    }
}

// ---- reading JSON bodies (keys match without regard to case, as ASP.NET binds them)

fun Map<String, Any?>.g(key: String): Any? = this[key] ?: entries.firstOrNull { it.key.equals(key, true) }?.value

fun Map<String, Any?>.str(key: String): String? = when (val v = g(key)) {
    null -> null
    is Double -> if (v == floor(v)) v.toLong().toString() else v.toString()
    else -> v.toString()
}

fun Map<String, Any?>.int(key: String): Int? = when (val v = g(key)) {
    is Number -> v.toInt()
    is String -> v.trim().toIntOrNull()
    else -> null
}

fun Map<String, Any?>.dbl(key: String): Double? = when (val v = g(key)) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull()
    else -> null
}

/**
 * A string binds only when it is exactly "true" or "false", so "True" gives null here, where
 * ASP.NET model binding takes it as true because it ignores case.
 */
fun Map<String, Any?>.bool(key: String): Boolean? = when (val v = g(key)) {
    is Boolean -> v
    is String -> v.toBooleanStrictOrNull()
    else -> null
}
