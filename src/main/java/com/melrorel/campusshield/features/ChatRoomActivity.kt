/*
 * Shows the chat room for one tip session and keeps its message list in step with a bound
 * ChatService. For an existing session, onCreate loads the history through the API, then starts
 * and binds ChatService. For a new chat, the first send goes to TipService instead and is held in
 * storedChat until a "tip-response" broadcast supplies a session id; the room then connects and
 * resends the held message in a retry loop. Incoming messages arrive as local broadcasts and are
 * appended to the shared chats list that the adapter reads, while a Handler runnable redraws the
 * list for timestamps until onPause or onStop removes it.
 */
package com.melrorel.campusshield.features

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.ChatRoomAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.Chat
import com.melrorel.campusshield.models.GetChatRoomParams
import com.melrorel.campusshield.services.ChatService
import com.melrorel.campusshield.services.TipService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class ChatRoomActivity : AppCompatActivity() {
    /**
     * Null until it comes from the launch extras, onNewIntent or a tip response; it keys the
     * history request and the ChatService extra, and an empty string stands in for it when a Chat
     * is built.
     */
    var sessionId: String? = null
    /**
     * While true there is no session yet, so sends go through initiateNewTip; the tip-response
     * receiver sets it back to false.
     */
    private var isNewChat: Boolean = false
    /**
     * Only "emergency" and "nonEmergency" set a title; any other value from the extras leaves the
     * layout's title and uses the literal fallback category in initiateNewTip.
     */
    private var chatType: String = "nonEmergency"

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private val apiService = MelroRelApiService.getMelroRelApi()
    /**
     * The same list instance is handed to ChatRoomAdapter, so every add or clear here must be
     * followed by a notify call on viewAdapter.
     */
    private var chats = mutableListOf<Chat>()
    /**
     * The first message of a new chat, held until its session id arrives; while it is non-null,
     * further taps on send are ignored.
     */
    private var storedChat: Chat? = null

    /**
     * Assigned only in onServiceConnected and kept after unbinding, so mBound, not initialization,
     * tells whether it can be used.
     */
    private lateinit var mService: ChatService
    var mBound: Boolean = false

    /**
     * Both lateinit: touching either before assignment throws, and the try blocks around
     * removeCallbacks rely on that to detect that no refresh has started yet.
     */
    private lateinit var mRunnable: Runnable
    private lateinit var mHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)
        Timber.tag("ChatRoom")

        intent.extras?.let {
            sessionId = it.getString("sessionId")
            isNewChat = it.getBoolean("isNewChat")
            // A missing extra yields null here, which keeps the default type.
            chatType = it.getString("chatType") ?: chatType
        }

        when (chatType) {
            "emergency" -> {
                val emergencyTitle: TextView = findViewById(R.id.titleChatRoom)
                emergencyTitle.text = getString(R.string.emergency_services)
            }
            "nonEmergency" -> {
                val emergencyTitle: TextView = findViewById(R.id.titleChatRoom)
                emergencyTitle.text = getString(R.string.non_emergency_tips)
            }
        }

        val locationWarning: TextView = findViewById(R.id.locationWarning)
        locationWarning.visibility = if (isNewChat) View.VISIBLE else View.GONE


        val appColorPrimary = AppColors(this).getAppColorPrimary()
        findViewById<ConstraintLayout>(R.id.chatHeader)
            .setBackgroundColor(Color.WHITE)
        findViewById<RecyclerView>(R.id.chatRecycler)
            .setBackgroundColor(getOffsetGrey(Color.parseColor(appColorPrimary)))
        findViewById<TextView>(R.id.titleChatRoom)
            .setTextColor(Color.parseColor(appColorPrimary))
        findViewById<TextView>(R.id.buttonLeaveChat)
            .setTextColor(Color.parseColor(appColorPrimary))
        // In right-to-left layouts the leave button shows the right-facing chevron instead.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            findViewById<TextView>(R.id.buttonLeaveChat).text = getString(R.string.fa_chevron_right)
        }
        findViewById<TextView>(R.id.buttonLeaveChat).setOnClickListener { finish() }

        viewManager = LinearLayoutManager(this)
        viewAdapter = ChatRoomAdapter(chats, appColorPrimary)
        recyclerView = findViewById<RecyclerView>(R.id.chatRecycler).apply {
            setHasFixedSize(false)
            // A pool size of 0 for view types 0 and 1 keeps no spare views of those types, so rows
            // scrolled back in are created fresh rather than reused.
            recycledViewPool.setMaxRecycledViews(0, 0)
            recycledViewPool.setMaxRecycledViews(1, 0)
            layoutManager = viewManager
            adapter = viewAdapter

        }

        // A new chat has no session to load or join yet; that happens in the tip-response
        // receiver.
        if (!isNewChat && !sessionId.isNullOrBlank()) {
            getChats()
            initializeChatRoom()
        }

        // tint the message input with the app's primary color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.chatMessage).backgroundTintList =
                ColorStateList.valueOf(Color.parseColor(appColorPrimary))
        }

        findViewById<Button>(R.id.buttonSendChat).setTextColor(Color.parseColor(appColorPrimary))
        findViewById<Button>(R.id.buttonSendChat).setOnClickListener {
            if (findViewById<EditText>(R.id.chatMessage).text.isNullOrBlank()) return@setOnClickListener
            val sharedPref =
                getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            // The sender id comes from the app's private preferences and is 0 when none was
            // stored.
            val id = sharedPref.getInt(getString(R.string.user_id), 0)

            val message =
                findViewById<EditText>(R.id.chatMessage).text.toString()
            val chat = Chat(message, "appuser", id, null, sessionId ?: "", chatType)

            if (isNewChat) {
                // While the first message waits for its tip's session, a second tap sends nothing
                // and its text stays in the field.
                if (storedChat != null) return@setOnClickListener
                initiateNewTip(chat)
            } else {
                // Until the service has first connected there is nothing to send through, so the
                // text stays in the field.
                if (!::mService.isInitialized) return@setOnClickListener
                mService.sendChat(chat)
            }

            // Reached only after a send was handed off, so the text survives every early return
            // above.
            findViewById<EditText>(R.id.chatMessage).setText("")
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // The receivers stay registered until onDestroy, so chats and the tip response that arrive
        // while the screen is paused still reach it.
        localBroadcastManager.registerReceiver(mIncomingChatReceiver, IntentFilter("incoming-chat"))
        // tip response
        localBroadcastManager.registerReceiver(mTipResponseReceiver, IntentFilter("tip-response"))
        // connection fail
        localBroadcastManager.registerReceiver(mFailedConnectionReceiver, IntentFilter("failed-connection"))
    }

    /**
     * Switches the open screen to the session in the new intent's extras; if it has no extras, the
     * old id is reused. The list is emptied, the service is stopped and unbound, and then history
     * is reloaded and the service rebound.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.extras?.let {
            sessionId = it.getString("sessionId")
        }

        // force reset recycler
        val size = chats.size
        chats.clear()
        // The size is taken before clear, because the range removed must cover the old count, e.g.
        // 5 chats gives notifyItemRangeRemoved(0, 5).
        viewAdapter.notifyItemRangeRemoved(0, size)

        // disconnect from service
        stopService(Intent(this@ChatRoomActivity, ChatService::class.java))
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
        getChats()
        initializeChatRoom()

    }

    override fun onPause() {
        super.onPause()
        // stop time stamp refresh
        try {
            // If no refresh was ever started, the lateinit access throws and is only logged.
            mHandler.removeCallbacks(mRunnable)
        } catch (e: Exception) {
            Timber.e("Error when stopping chat timestamps handler: ${e}")
        }
    }

    /**
     * Runs on the main thread: a null result from safeApiCall or an empty room ends it early.
     * Otherwise the chats are appended, the refresh loop is restarted, and after 1 second the list
     * scrolls to the last item. Because an empty room returns before the scroll, chats.size - 1 is
     * at least 0 there.
     */
    private fun getChats() = GlobalScope.launch(Dispatchers.Main) {
        val apiResultHandler = ApiResultHandler()

        val chatRooms = apiResultHandler.safeApiCall(
            { apiService.getChatRoomAsync(GetChatRoomParams(sessionId!!)).await() },
            "Error getting chat room"
        ) ?: return@launch

        if (chatRooms.isNullOrEmpty()) return@launch
        for (chat in chatRooms) {
            chats.add(chat)
        }
        viewAdapter.notifyDataSetChanged()
        try {
            mHandler.removeCallbacks(mRunnable)
        } catch (e: Exception) {
            // On the first call the handler does not exist yet, so the failing access creates it
            // here, on the main thread's looper.
            mHandler = Handler()
        }
        mRunnable = object : Runnable {
            override fun run() {
                viewAdapter.notifyDataSetChanged()
                mHandler.postDelayed(mRunnable, 10000)
            }
        }
        // First redraw after 1500 ms; each run then reposts itself 10000 ms later, so it repeats
        // until removeCallbacks is called.
        mHandler.postDelayed(mRunnable, 1500)

        // scroll to bottom of view
        delay(1000)
        recyclerView.smoothScrollToPosition(chats.size - 1);
    }

    /**
     * Starting the service as well as binding keeps it running after unbindService until
     * stopService is called. The binder arrives later in onServiceConnected, so mService cannot be
     * used as soon as this returns.
     */
    fun initializeChatRoom() {
        val intent = Intent(this@ChatRoomActivity, ChatService::class.java)
        intent.putExtra("sessionId", sessionId)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private fun initiateNewTip(chat: Chat) {
        // Set first, so the send button's guard blocks a second tip while this one is pending.
        storedChat = chat

        //Hide location warning
        val locationWarning: TextView = findViewById(R.id.locationWarning)
        locationWarning.visibility = View.GONE

        // The tip category name follows chatType, with the literal text as the fallback for any
        // other type.
        val tipType = when (chatType) {
            "emergency" -> getString(R.string.emergency_chat)
            "nonEmergency" -> getString(R.string.non_emergency_chat)
            else -> "Quick Tip via Chat"
        }
        val intent = Intent(this@ChatRoomActivity, TipService::class.java).apply {
            putExtra("message", chat.message)
            putExtra("anonymous", false)
            putExtra("categoryName", tipType)
            putExtra("categoryId", 0)
            putExtra("attachmentIds", "")
        }
        startService(intent)

        // The same refresh restart as in getChats, so timestamps update even before any session
        // exists.
        try {
            mHandler.removeCallbacks(mRunnable)
        } catch (e: Exception) {
            mHandler = Handler()
        }
        mRunnable = object : Runnable {
            override fun run() {
                viewAdapter.notifyDataSetChanged()
                mHandler.postDelayed(mRunnable, 10000)
            }
        }
        mHandler.postDelayed(mRunnable, 1500)
    }

    /**
     * Only unbinds; the started ChatService keeps running until onNewIntent or onDestroy stops it.
     */
    override fun onStop() {
        super.onStop()
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
        try {
            mHandler.removeCallbacks(mRunnable)
        } catch (e: Exception) {
            Timber.d("Error when stopping chat timestamps handler: ${e.message}")
        }
    }

    /**
     * Receivers are unregistered here, not in onPause, matching their registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        Timber.d("destroying chat activity")
        // remove receivers from listeners
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.unregisterReceiver(mIncomingChatReceiver)
        localBroadcastManager.unregisterReceiver(mTipResponseReceiver)
        localBroadcastManager.unregisterReceiver(mFailedConnectionReceiver)
        stopService(Intent(this@ChatRoomActivity, ChatService::class.java))
    }


    // our handler for received Intents. This will be called whenever an Intent
    // with an action named "incoming-chat" is broadcast.
    private val mIncomingChatReceiver = object : BroadcastReceiver() {
        // "message" and "userType" must be present or the !! throws; "created" may be null. The
        // row gets user id 0 and the current session.
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("message")!!
            val userType = intent.getStringExtra("userType")!!
            val created = intent.getStringExtra("created")
            chats.add(
                Chat(
                    message,
                    userType,
                    0,
                    created,
                    sessionId ?: "",
                    chatType
                )
            )
            // One insert at the end, e.g. with 4 chats the new row is position 4, followed by a
            // scroll to it.
            viewAdapter.notifyItemInserted(chats.size - 1)

            // scroll to latest message
            recyclerView.smoothScrollToPosition(chats.size - 1);

            Timber.d("Receiver Got message: ${message}")
        }
    }

    // our handler for received Intents. This will be called whenever an Intent
    // with an action named "tip-response" is broadcast.
    private val mTipResponseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val newSessionId = intent.getStringExtra("sessionId")
            // A blank id means the tip could not be sent; the room closes, as it does when the
            // chat connection fails.
            if (newSessionId.isNullOrBlank()) {
                finish()
                return
            }
            sessionId = newSessionId;
            isNewChat = false
            Timber.d("initializeNewCHatRoom")
            initializeChatRoom()

            if (storedChat != null) {
                // The held message was built with an empty session id, so it takes the new one
                // before being sent.
                storedChat!!.apply { sessionId = newSessionId!! }
                GlobalScope.launch(Dispatchers.Main) {
                    var chatSent = false
                    // This retries every 500 ms until the service is bound and sendChat returns
                    // true, so the first message waits for the connection started by
                    // initializeChatRoom just above. The loop stops once the send succeeds or the
                    // activity is destroyed.
                    while (!chatSent && !isDestroyed) {
                        Timber.d("Waiting for chat connection : has bound ? ${mBound}")
                        // The short-circuit touches mService only when mBound is true, which means
                        // onServiceConnected has already assigned it.
                        if (!mBound || !mService.sendChat(storedChat!!)) {
                            delay(500);
                        } else {
                            chatSent = true;
                        }
                    }
                }
            }
        }
    }

    // our handler for received Intents. This will be called whenever an Intent
    // with an action named "failed-connection" is broadcast.
    private val mFailedConnectionReceiver = object : BroadcastReceiver() {
        // Ends the screen on any "failed-connection" broadcast, whatever its extras.
        override fun onReceive(context: Context, intent: Intent) {
            Timber.e("Failed to connect and join group.")
            finish()
        }
    }


    /**
     * One instance serves every bindService and unbindService call, because unbinding must pass
     * the same connection that was bound.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // We've bound to ChatService, cast the IBinder and get the ChatService instance
            val binder = service as ChatService.LocalBinder
            // The cast succeeds only if ChatService's binder is its LocalBinder.
            mService = binder.getServerInstance()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Android calls this only when the service is lost unexpectedly, not after
            // unbindService; mService keeps its old reference.
            mBound = false
        }
    }
}
