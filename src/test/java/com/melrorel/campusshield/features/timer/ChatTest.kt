package com.melrorel.campusshield.features.timer

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.ChatRoomActivity
import com.melrorel.campusshield.services.ChatService
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.backend.ChatSession
import stubs.backend.State
import stubs.backend.StandInBackend
import stubs.backend.rec
import java.util.UUID

class ChatTest : AreaCase() {

    @Test
    fun aNewChatCarriesAMessageEachWay() {
        val user = signedInWithSettings()
        val main = home()
        host.create(ChatService::class.java)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // The chat tab shows once the institution's features, fetched at start, turn chat on.
        until { nav.menu.findItem(R.id.navigation_chat).isVisible }
        nav.selectedItemId = R.id.navigation_chat
        settle()
        main.findViewById<Button>(R.id.buttonNewChat).performClick()
        settle()
        main.findViewById<View>(R.id.nonEmergencyServices).performClick()
        val room = open(ChatRoomActivity::class.java)

        room.findViewById<EditText>(R.id.chatMessage).setText("Is the library path lit tonight?")
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        var chat: ChatSession? = null
        running(20_000) {
            chat = StandInBackend.inspect { s ->
                s.chats.values.firstOrNull { c -> c.userId == user.id && c.messages.any { it["message"] == "Is the library path lit tonight?" } }
            }
            chat != null
        }
        assertEquals("nonEmergency", StandInBackend.inspect { chat!!.type })

        StandInBackend.answerChat(chat!!.sessionId, "Yes, and an escort can meet you.")
        running { screenText(room).contains("Yes, and an escort can meet you.") }
    }

    @Test
    fun aChatRoomWhoseHubCannotBeReachedCloses() {
        val user = signedIn()
        val sessionId = UUID.randomUUID().toString()
        StandInBackend.inspect { s ->
            s.chats[sessionId] = ChatSession(sessionId, user.id, 157, "nonEmergency").apply {
                messages += rec("message" to "Hello", "user_type" to "appuser", "mobileUserId" to user.id,
                    "created" to State.chatTime(), "sessionId" to sessionId, "type" to "nonEmergency")
            }
            s.hubOnline = false
        }
        try {
            host.create(ChatService::class.java)
            val room = open(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("sessionId", sessionId))
            running { screenText(room).contains("Hello") }
            running(25_000) { room.isFinishing }
        } finally {
            StandInBackend.inspect { it.hubOnline = true }
        }
    }
}
