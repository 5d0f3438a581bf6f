package com.melrorel.campusshield.features.timer

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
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
        // No intent is passed here, so the room is the one started by the tap on the non-emergency
        // option.
        val room = open(ChatRoomActivity::class.java)

        val input = room.findViewById<EditText>(R.id.chatMessage)
        input.setText("Is the library path lit tonight?")
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        // A second tap before the tip's answer opens no second chat: its text waits in the field.
        input.setText("Near the gym")
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        // The user steps away while the tip's answer arrives; the first message still goes out.
        val controller = opened.last()
        controller.pause()
        var chat: ChatSession? = null
        // The search matches on the user id and the first message's text, so it finds the session
        // created by the first send whatever its generated id.
        running(20_000) {
            chat = StandInBackend.inspect { s ->
                s.chats.values.firstOrNull { c -> c.userId == user.id && c.messages.any { it["message"] == "Is the library path lit tonight?" } }
            }
            chat != null
        }
        controller.resume()
        // The type comes from the non-emergency option chosen on the new-chat screen.
        assertEquals("nonEmergency", StandInBackend.inspect { chat!!.type })
        // A count of 1 across all of this user's sessions means the held second send created no
        // session of its own.
        assertEquals(1, StandInBackend.inspect { s -> s.chats.values.count { it.userId == user.id } })
        // The held text is still in the field after resume, so the next tap posts it into the
        // existing session.
        assertEquals("Near the gym", input.text.toString())
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        running { StandInBackend.inspect { chat!!.messages.any { it["message"] == "Near the gym" } } }

        // answerChat adds a reply to the session found above, and the room's visible text must
        // come to contain it.
        StandInBackend.answerChat(chat!!.sessionId, "Yes, and an escort can meet you.")
        running { screenText(room).contains("Yes, and an escort can meet you.") }
    }

    @Test
    fun aChatRoomOpenedWithoutASessionKeepsWhatWasTyped() {
        signedIn()
        // The intent carries no sessionId extra, so the send has no chat to post to and the typed
        // text must not be cleared.
        val room = open(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java))
        room.findViewById<EditText>(R.id.chatMessage).setText("Hello?")
        room.findViewById<Button>(R.id.buttonSendChat).performClick()
        assertEquals("Hello?", room.findViewById<EditText>(R.id.chatMessage).text.toString())
    }

    @Test
    fun theChatListEmptiesWhenTheServerHasNoChatsLeft() {
        val user = signedInWithSettings()
        // One seeded chat makes the preview list start with exactly one row.
        val sessionId = chatWithHello(user.id)
        val main = home()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        until { nav.menu.findItem(R.id.navigation_chat).isVisible }
        nav.selectedItemId = R.id.navigation_chat
        until { main.findViewById<RecyclerView>(R.id.chatPreviewRecycler)?.childCount == 1 }
        val list = main.findViewById<RecyclerView>(R.id.chatPreviewRecycler)

        // The chat is gone from the server when the user comes back to the app.
        StandInBackend.inspect { it.chats.remove(sessionId) }
        // Pause then resume stands for the return to the app; the list must then show the
        // zero-chats text.
        opened.last().pause().resume()
        until { main.findViewById<View>(R.id.textZeroChats).isShown }
        // list was taken before the removal, so this checks that the same RecyclerView now has no
        // child rows.
        assertEquals(0, list.childCount)
    }

    /**
     * Puts a non-emergency session with a random UUID id, owned by userId, into backend state with
     * one app-user "Hello" message, and returns the id so a test can open or remove it.
     */
    private fun chatWithHello(userId: Int): String {
        val sessionId = UUID.randomUUID().toString()
        StandInBackend.inspect { s ->
            s.chats[sessionId] = ChatSession(sessionId, userId, 157, "nonEmergency").apply {
                messages += rec("message" to "Hello", "user_type" to "appuser", "mobileUserId" to userId,
                    "created" to State.chatTime(), "sessionId" to sessionId, "type" to "nonEmergency")
            }
        }
        return sessionId
    }

    @Test
    fun aChatRoomWhoseHubCannotBeReachedCloses() {
        val user = signedIn()
        val sessionId = chatWithHello(user.id)
        // The hub goes offline before the room opens; the finally block brings it back so later
        // tests see a reachable hub even if a wait here fails.
        StandInBackend.inspect { s -> s.hubOnline = false }
        try {
            host.create(ChatService::class.java)
            val room = open(ChatRoomActivity::class.java, Intent(app, ChatRoomActivity::class.java).putExtra("sessionId", sessionId))
            // The seeded Hello shows first, so the room loaded the session's messages before
            // giving up on the hub.
            running { screenText(room).contains("Hello") }
            running(25_000) { room.isFinishing }
        } finally {
            StandInBackend.inspect { it.hubOnline = true }
        }
    }
}
