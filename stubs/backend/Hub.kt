// Stand-in backend (part of StandInBackend): the SignalR hub at /mass, written from the calls of the
// client com.microsoft.signalr 1.0.x: POST /mass/negotiate, then a WebSocket to /mass?id=<connection>
// speaking the JSON hub protocol (handshake, invocations both ways, pings; each record ends in 0x1e).
// Dispatch is a plain stand-in: a panic is answered at once with PanicResult (unless State.dispatchOnline is off).
package stubs.backend

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Hub(private val state: State) {

    class Connection(val id: String) {
        @Volatile var socket: WebSocket? = null
        var handshaken = false
        val groups: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val connections = ConcurrentHashMap<String, Connection>()

    init {
        // The client drops a connection that is silent for 30 s.
        Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in hub pings").apply { isDaemon = true } }
            .scheduleAtFixedRate({
                // Pings go out every 10 s here, where an ASP.NET Core SignalR server sends them
                // every 15 s by default.
                connections.values.filter { it.handshaken }.forEach { it.socket?.send("{\"type\":6}$RS") }
            }, 10, 10, TimeUnit.SECONDS)
    }

    fun negotiate(): MockResponse {
        if (!state.hubOnline) return MockResponse().setResponseCode(503)
        val connection = Connection(UUID.randomUUID().toString())
        connections[connection.id] = connection
        return MockResponse().setHeader("Content-Type", "application/json").setBody(Rest.anyAdapter.toJson(rec(
            "connectionId" to connection.id,
            "availableTransports" to listOf(rec("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary"))))))
    }

    fun upgrade(request: RecordedRequest): MockResponse {
        val id = request.requestUrl.queryParameter("id") ?: UUID.randomUUID().toString()
        // An id that negotiate never handed out still gets a connection here, where a SignalR
        // server refuses an unknown connection id with 404.
        val connection = connections.getOrPut(id) { Connection(id) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connection.socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.split(RS).filter { it.isNotBlank() }.forEach { receive(connection, it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                connections.remove(connection.id)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connections.remove(connection.id)
            }
        })
    }

    private fun receive(connection: Connection, record: String) {
        @Suppress("UNCHECKED_CAST")
        val message = Rest.anyAdapter.fromJson(record) as? Map<String, Any?> ?: return
        if (!connection.handshaken) {
            connection.handshaken = true
            // The version field is never checked, and after an error answer the connection stays
            // open and counts as handshaken, where a SignalR server closes it.
            val answer = if (message["protocol"] == "json") "{}" else "{\"error\":\"Only the json protocol is served\"}"
            connection.socket?.send(answer + RS)
            return
        }
        when (message.int("type")) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = message["arguments"] as? List<Any?> ?: emptyList()
                synchronized(state) { invoke(connection, message.str("target").orEmpty(), arguments) }
                // Every invocation that carries an id is completed without an error, even one
                // naming an unknown hub method, which a SignalR server answers with an error
                // completion.
                message.str("invocationId")?.let { connection.socket?.send(Rest.anyAdapter.toJson(rec("type" to 3, "invocationId" to it)) + RS) }
            }
            7 -> connection.socket?.close(1000, null)
        }
    }

    /** The client's calls; hub method names match without regard to case, as on the server it stands in for. */
    private fun invoke(connection: Connection, target: String, arguments: List<Any?>) {
        fun arg(i: Int) = arguments.getOrNull(i)?.let { mapOf("a" to it).str("a") }
        @Suppress("UNCHECKED_CAST")
        fun json(i: Int) = arg(i)?.let { Rest.anyAdapter.fromJson(it) as? Map<String, Any?> }.orEmpty()

        when (target.lowercase()) {
            "subscribetomobilechat" -> arg(0)?.let { connection.groups += "chat-$it" }
            "mobilechat" -> {
                val chat = json(0)
                val sessionId = chat.str("sessionId").orEmpty()
                if (sessionId.isEmpty()) return
                val user = state.user(chat.int("mobileUserId"))
                val session = state.chats.getOrPut(sessionId) {
                    ChatSession(sessionId, user?.id, user?.institutionId ?: 0, chat.str("type"))
                }
                if (session.type == null) session.type = chat.str("type")
                addChat(session, chat.str("message").orEmpty(), chat.str("user_type") ?: "appuser", user?.id ?: 0,
                    user?.fullName() ?: "Mobile user")
            }
            "mobilepanic" -> {
                val panic = json(0)
                val institution = state.institutions[panic.int("institutionId")]
                val user = state.users.firstOrNull { it.token != null && it.token == panic.str("mobileAuthToken") }
                    ?: state.users.firstOrNull { it.email.equals(panic.str("email"), true) }
                val sessionId = UUID.randomUUID().toString()
                state.panics[sessionId] = Panic(sessionId, user?.id, connection.id, LinkedHashMap(panic))
                connection.groups += "panic-$sessionId"
                if (!state.dispatchOnline) {
                    StandInBackend.log("panic $sessionId waits: dispatch is offline")
                } else if (institution != null) {
                    StandInBackend.log("PANIC from ${panic.str("fullName")} at ${panic.str("lat")},${panic.str("lng")}: " +
                        "${institution.name} dispatch ${institution.dispatchNumber}, session $sessionId")
                    send(connection, "PanicResult", "true", institution.dispatchNumber, sessionId)
                } else {
                    state.panics[sessionId]!!.state = "refused"
                    StandInBackend.log("panic refused: no institution ${panic.str("institutionId")}")
                    send(connection, "PanicResult", "false", null, sessionId)
                }
            }
            "mobileimage" -> state.panics[arg(0)]?.apply { frames++; lastFrame = arg(1) }
            "togglemobilestreaming" -> state.panics[arg(0)]?.apply { streaming = arg(1) == "true" }
            "subscribetomobilenote" -> arg(0)?.trim('"')?.let { connection.groups += "sendnote-$it" }
            "submitsafetypollingresponse" -> {
                val answer = json(0)
                val note = state.note(answer.int("notificationId")) ?: return
                val key = answer.str("email")?.takeIf { it.isNotBlank() }?.lowercase() ?: answer.str("phone").orEmpty()
                note.responses[key] = LinkedHashMap(answer).apply { put("at", Rest.now()) }
            }
            else -> StandInBackend.log("hub call $target ${arguments.map { it.toString().take(80) }}")
        }
    }

    fun addChat(session: ChatSession, message: String, userType: String, userId: Int, sender: String) {
        session.messages += rec("message" to message, "user_type" to userType, "mobileUserId" to userId,
            "created" to State.chatTime(), "sessionId" to session.sessionId, "type" to (session.type ?: "nonEmergency"))
        toGroup("chat-${session.sessionId}", "mobileChat", sender, message, userType, session.sessionId)
    }

    fun toGroup(group: String, target: String, vararg arguments: Any?) {
        connections.values.filter { group in it.groups }.forEach { send(it, target, *arguments) }
    }

    private fun send(connection: Connection, target: String, vararg arguments: Any?) {
        connection.socket?.send(Rest.anyAdapter.toJson(rec("type" to 1, "target" to target, "arguments" to arguments.toList())) + RS)
    }

    companion object {
        const val ROUTE = "mass"
        const val RS = "\u001e"
    }
}
