// Stand-in backend: stands in for the app maker's server, which can't be had here. It serves the
// REST API the app calls (api/MelroRelApiService.kt, Rest.kt), the files the app loads from it, and
// the SignalR hub /mass (services/SignalRService.kt, Hub.kt), all at one loopback address, with
// its state in memory (State.kt). Sign-in codes are "sent" by printing them; dispatch answers a
// panic at once; an operator's acts are the calls below. The app is pointed at it by the JVM
// system property campusshield.baseUrl (Constants.BASE_URL).
//
// In a test: StandInBackend.start() before any app class is touched (it sets the property).
// From the command line: main(), which prints the address; the port is an optional argument or the
// one in -Dcampusshield.baseUrl=http://127.0.0.1:<port>.
package stubs.backend

import okhttp3.mockwebserver.MockWebServer
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger

object StandInBackend {
    const val BASE_URL_PROPERTY = "campusshield.baseUrl"

    private var server: MockWebServer? = null
    // Held here: java.util.logging keeps loggers only weakly, and a dropped one forgets its level.
    private val serverLog = Logger.getLogger(MockWebServer::class.java.name)
    private lateinit var hub: Hub
    lateinit var state: State
        private set

    /** Starts the stand-in once (later calls return the same address) and points the app at it. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            serverLog.level = Level.WARNING
            val s = MockWebServer()
            s.start(InetAddress.getByName("127.0.0.1"), port)
            state = State("http://127.0.0.1:${s.port}")
            hub = Hub(state)
            s.setDispatcher(Rest(state, hub))
            server = s
            state.institutions.values.forEach { log("institution ${it.id} ${it.name}, guest code ${it.guestCode}") }
        }
        System.setProperty(BASE_URL_PROPERTY, state.baseUrl)
        return state.baseUrl
    }

    /** Reads (or changes) the state while no request is being answered. */
    fun <T> inspect(block: (State) -> T): T = synchronized(state) { block(state) }

    /** The last code sent to an e-mail address or a phone number, as the user would read it. */
    fun lastSentCode(to: String): String? = inspect { it.sentCodes[Rest.addressKey(to)] }

    fun guestCode(institutionId: Int): String? = inspect { it.institutions[institutionId]?.guestCode }

    /** The operator archives a panic: the app is told ArchivePanic. */
    fun archivePanic(sessionId: String): Boolean = inspect { s ->
        val panic = s.panics[sessionId] ?: return@inspect false
        panic.state = "archived"
        hub.toGroup("panic-$sessionId", "ArchivePanic", sessionId)
        true
    }

    /** The operator answers in a chat (a tip's, or one opened from the app): the app gets mobileChat. */
    fun answerChat(sessionId: String, message: String, sender: String = "Dispatcher"): Boolean = inspect { s ->
        val chat = s.chats[sessionId] ?: return@inspect false
        hub.addChat(chat, message, "dispatcher", 0, sender)
        true
    }

    /** The operator closes a safety poll: the app gets NoteArchived. */
    fun archiveSafetyPoll(noteId: Int): Boolean = inspect { s ->
        val note = s.note(noteId) ?: return@inspect false
        note.active = false
        hub.toGroup("sendnote-$noteId", "NoteArchived", noteId.toString())
        true
    }

    fun log(message: String) = println("[stand-in] $message")

    @JvmStatic
    fun main(args: Array<String>) {
        // The port: the argument, else the one in a loopback campusshield.baseUrl, else a free one.
        val port = args.firstOrNull()?.toInt()
            ?: System.getProperty(BASE_URL_PROPERTY)?.substringAfterLast(':')?.trimEnd('/')?.toIntOrNull() ?: 0
        val url = start(port)
        log("backend at $url; start the app with -D$BASE_URL_PROPERTY=$url")
        Thread.currentThread().join()
    }
}
