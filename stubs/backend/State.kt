// Stand-in backend (part of StandInBackend): the server's state, held in memory. Every answer of
// the REST API and the hub is computed from it; the app's requests build it. Institutions are the
// start-up data a server would hold (seed()).
package stubs.backend

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

typealias Rec = MutableMap<String, Any?>

fun rec(vararg pairs: Pair<String, Any?>): Rec = linkedMapOf(*pairs)

class Institution(
    val id: Int,
    val name: String,
    val emailDomains: List<String>,
    val guestCode: String,
    val dispatchNumber: String,
    val settings: Rec,
    val geofence: List<Pair<Double, Double>>
) {
    val features = mutableListOf<Rec>()
    val lists = mutableListOf<Rec>()
    val tipCategories = mutableListOf<Rec>()
    val resources = mutableListOf<Rec>()
    val resourceFiles = mutableMapOf<String, String>()
    val mapPins = mutableListOf<Rec>()
    val busRoutes = mutableListOf<BusRoute>()
    val assessments = mutableListOf<Rec>()
    val temperatureReadings = mutableListOf<Rec>()
    val notes = mutableListOf<MassNote>()
}

class BusRoute(val id: Int, val name: String, val busName: String) {
    // Each stop: name, info, lat, lng, pickup times.
    val stops = mutableListOf<Rec>()
}

class User(
    val id: Int,
    var firstName: String,
    var lastName: String,
    var email: String,
    var phone: String,
    var institutionId: Int?
) {
    var token: String? = null
    var securePin: String? = null
    var userPhoto: String? = null
    val guid: String = UUID.randomUUID().toString()
    val listIds = linkedSetOf<Int>()
    var pushToken: String? = null
    var device: Rec = rec()
    val checkIns = mutableListOf<Rec>()
    val contacts = mutableListOf<Rec>()
    val accessPoints = mutableListOf<Rec>()
    val pointsOfInterest = mutableListOf<Rec>()
    val buttons = linkedMapOf<String, Rec>()
    val assessmentResults = mutableListOf<Rec>()

    fun fullName() = "$firstName $lastName".trim()

    fun json(): Rec = rec("id" to id, "firstName" to firstName, "lastName" to lastName, "email" to email,
        "phone" to phone, "institutionId" to institutionId, "mobileAuthToken" to token,
        "securePin" to securePin, "userPhoto" to userPhoto)
}

/** A browser-like session, kept by cookie: who is registering, signing in or updating, and the codes sent. */
class Session(val id: String) {
    var userId: Int? = null
    var signedIn = false
    var registration: Rec? = null
    var update: Rec? = null
    var guestInstitutionId: Int? = null
    val codes = mutableMapOf<String, String>()
    val verified = mutableSetOf<String>()
    /** The verification asked for is done (the phone, or the e-mail alone when the app skips the second step). */
    var complete = false
    var device: Rec = rec()

    fun reset(userId: Int?) {
        this.userId = userId
        signedIn = false
        registration = null
        update = null
        codes.clear()
        verified.clear()
        complete = false
    }
}

class ChatSession(val sessionId: String, val userId: Int?, val institutionId: Int, var type: String?) {
    val messages = mutableListOf<Rec>()
}

class Panic(val sessionId: String, val userId: Int?, val connectionId: String, val panic: Rec) {
    var state = "active"
    val trackerPoints = mutableListOf<Rec>()
    var frames = 0
    var lastFrame: String? = null
    var streaming = false
    var attachmentIds = ""
}

class SafetyTimer(val id: Int, val sessionId: String, val userId: Int?, val timer: Rec) {
    var state = "running"
    val trackerPoints = mutableListOf<Rec>()
}

class MassNote(val id: Int, val institutionId: Int, val subject: String, val body: String,
               val safetyPolling: Boolean, val createdAt: String) {
    var active = true
    val responses = linkedMapOf<String, Rec>()
    val receipts = linkedSetOf<Int>()

    fun json(): Rec = rec("sendNotificationId" to id, "sendAttemptId" to "$id-1", "subject" to subject,
        "body" to body, "safetyPolling" to safetyPolling, "createdAt" to createdAt)
}

class State(val baseUrl: String) {
    private var lastId = 1000
    fun nextId() = ++lastId

    val institutions = linkedMapOf<Int, Institution>()
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, Session>()
    val chats = linkedMapOf<String, ChatSession>()
    val tips = mutableListOf<Rec>()
    val attachments = linkedMapOf<Int, Pair<Rec, ByteArray>>()
    val profilePictures = mutableMapOf<String, ByteArray>()
    val panics = linkedMapOf<String, Panic>()
    /** Whether dispatch is staffed: a panic is answered at once; when not, it stays unanswered. */
    var dispatchOnline = true
    val timers = linkedMapOf<Int, SafetyTimer>()
    val otherTrackerPoints = mutableListOf<Rec>()
    val anonymousAssessmentResults = mutableListOf<Rec>()
    /** Codes "sent" by e-mail or SMS, by address (lower-case e-mail, or phone as sent). */
    val sentCodes = linkedMapOf<String, String>()
    /** What each request was and whom it was taken to come from (user id or null). */
    val requestLog = mutableListOf<Rec>()
    val startedAt: Long = System.currentTimeMillis()
    /** The hub takes connections; while it is down, negotiating fails. */
    @Volatile var hubOnline = true

    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun note(id: Int?) = institutions.values.flatMap { it.notes }.firstOrNull { it.id == id }

    init {
        seed()
    }

    private fun seed() {
        val inst = Institution(157, "Melrose University", listOf("example.edu"), "246810", "+15555550100",
            rec("counselorChat" to true, "emergencyChat" to true, "tipChat" to true,
                "headerLogo" to "melrose-university.png", "hexColorEmergency" to "#fc6f4b",
                "hexColorPrimary" to "#5b2d83", "hexColorHeader" to "#5b2d83", "localEmergencyNumber" to "911",
                "colorStyleInverted" to false, "institutionId" to 157, "institutionName" to "Melrose University",
                "emergencySliderEnabled" to true, "isSelectedForRegistration" to false, "liveVideoEnabled" to true,
                "institutionContactName" to "Melrose Campus Police",
                "institutionContactNumbers" to listOf("+15555550100")),
            listOf(42.3400 to -71.1000, 42.3400 to -71.0900, 42.3500 to -71.0900, 42.3500 to -71.1000))
        institutions[inst.id] = inst

        listOf(
            Triple("map", "Safety Map", "fa-map"), Triple("timer", "Safety Timer", "fa-stopwatch"),
            Triple("tip", "Submit a Tip", "fa-bullhorn"), Triple("assessment", "Health Check", "fa-clipboard-check"),
            Triple("bus", "Bus Tracker", "fa-bus"), Triple("resource", "Resources", "fa-book"),
            Triple("notification", "Notifications", "fa-bell"), Triple("chat", "Chat", "fa-comments"),
            Triple("health", "Health", "fa-heartbeat")
        ).forEach { (feature, label, icon) ->
            inst.features += rec("feature" to feature, "label" to label, "icon" to icon, "index" to inst.features.size,
                "invertedTileColor" to false)
        }
        inst.features += rec("feature" to "custom", "label" to "Campus Police", "icon" to "fa-phone",
            "index" to inst.features.size, "phone" to inst.dispatchNumber, "invertedTileColor" to false)
        inst.features += rec("feature" to "custom", "label" to "Visitor Guide", "icon" to "fa-globe",
            "index" to inst.features.size, "url" to "$baseUrl/user_content/resources/visitor-guide.txt",
            "invertedTileColor" to false)

        listOf("Campus Alerts", "Weather and Closures", "Athletics").forEach {
            inst.lists += rec("id" to nextId(), "name" to it)
        }
        listOf("Suspicious Activity" to "fa-eye", "Theft" to "fa-wallet", "Harassment" to "fa-comment",
            "Vandalism" to "fa-spray-can", "Other" to "fa-question").forEach { (name, icon) ->
            inst.tipCategories += rec("id" to nextId(), "name" to name, "icon" to icon)
        }

        val safetyCategory = nextId()
        val healthCategory = nextId()
        inst.resourceFiles["campus-safety-guide.txt"] = "Campus safety guide: walk in pairs at night, use the blue-light phones, and call Campus Police at ${inst.dispatchNumber}."
        inst.resourceFiles["visitor-guide.txt"] = "Visitor guide: parking is in lots A and C; the visitor center opens at 8:00."
        inst.resourceFiles["counseling-hours.txt"] = "Counseling Center: weekdays 9:00-17:00, walk-ins welcome."
        inst.resources += rec("category_id" to safetyCategory, "title" to "Campus safety guide", "description" to "What to do in an emergency",
            "icon" to "fa-shield", "file" to "campus-safety-guide.txt", "inst_id" to inst.id, "categoryName" to "Safety")
        inst.resources += rec("category_id" to safetyCategory, "title" to "Visitor guide", "description" to "Parking and hours",
            "icon" to "fa-map", "file" to "visitor-guide.txt", "inst_id" to inst.id, "categoryName" to "Safety")
        inst.resources += rec("category_id" to healthCategory, "title" to "Counseling Center", "description" to "Hours",
            "icon" to "fa-heart", "url" to "$baseUrl/user_content/resources/counseling-hours.txt", "inst_id" to inst.id,
            "categoryName" to "Health")

        listOf(Triple("Campus Police HQ", "Open 24 hours", 42.3451 to -71.0952),
            Triple("Blue Light Phone - Library", "Emergency phone", 42.3462 to -71.0978),
            Triple("Safe Walk Pickup", "Escorts 18:00-02:00", 42.3438 to -71.0931)).forEach { (title, description, at) ->
            inst.mapPins += rec("title" to title, "description" to description, "lat" to at.first, "lng" to at.second,
                "institutionId" to inst.id, "marker" to "")
        }

        val loop = BusRoute(nextId(), "Campus Loop", "Loop Bus 1")
        listOf(Triple("Library", "North entrance", 42.3462 to -71.0978),
            Triple("Student Center", "Main Street stop", 42.3445 to -71.0950),
            Triple("North Dorms", "Shelter by Hall B", 42.3490 to -71.0925)).forEachIndexed { i, (name, info, at) ->
            loop.stops += rec("locationName" to name, "locationInfo" to info, "lat" to at.first, "lng" to at.second,
                "pickupTime" to "[\"08:${i}0\",\"08:${i + 3}0\",\"09:${i}0\"]")
        }
        val express = BusRoute(nextId(), "Downtown Express", "Express Bus 2")
        listOf(Triple("Student Center", "Main Street stop", 42.3445 to -71.0950),
            Triple("Downtown Station", "Platform 2", 42.3520 to -71.0600)).forEachIndexed { i, (name, info, at) ->
            express.stops += rec("locationName" to name, "locationInfo" to info, "lat" to at.first, "lng" to at.second,
                "pickupTime" to "[\"07:${i}5\",\"12:${i}5\",\"17:${i}5\"]")
        }
        inst.busRoutes += loop
        inst.busRoutes += express

        listOf("Student" to false, "Employee" to true).forEach { (role, temperature) ->
            val id = nextId()
            val questions = listOf("Do you have a fever or chills?" to false, "Have you had a new cough?" to false,
                "Do you feel well enough to come to campus?" to true).mapIndexed { i, (q, passOnYes) ->
                rec("saQuestionId" to nextId(), "index" to i, "assessmentId" to id, "question" to "<p>$q</p>",
                    "passOnYes" to passOnYes, "passOnNo" to !passOnYes)
            }
            inst.assessments += rec("assessmentId" to id, "role" to role, "privacyLevel" to "Identified",
                "institutionId" to inst.id, "supportText" to "<p>Questions? Call Health Services.</p>",
                "supportPhone" to "+15555550120", "validDurationHours" to 24, "lockoutDurationDays" to 1,
                "questions" to questions, "requireSelfAssessment" to true, "requireTemperatureCheck" to temperature)
        }
        inst.temperatureReadings += rec("id" to nextId(), "code" to "TMP-1001", "value" to 36.7, "inRange" to true, "claimedBy" to null)
        inst.temperatureReadings += rec("id" to nextId(), "code" to "TMP-1002", "value" to 38.4, "inRange" to false, "claimedBy" to null)

        inst.notes += MassNote(nextId(), inst.id, "Welcome", "Welcome to Melrose University safety alerts.", false,
            isoAgo(26 * 60))
        inst.notes += MassNote(nextId(), inst.id, "Severe weather", "A storm is passing over campus. Are you safe?", true,
            isoAgo(30))
    }

    companion object {
        fun isoAgo(minutes: Long): String =
            LocalDateTime.now(ZoneOffset.UTC).minusMinutes(minutes).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)

        /** The chat time form the app parses: UTC, no zone, three fraction digits. */
        fun chatTime(): String =
            LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
    }
}
