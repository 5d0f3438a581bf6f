/*
 * Shows a list of chats in a RecyclerView and reloads it from the API each time the fragment
 * resumes and whenever a "new-chat" local broadcast arrives. The adapter is built once in
 * onCreate, and getChats refills the fragment's own list in place before notifying that adapter.
 * onAttach sets the primary colour before onCreate and onCreateView use it. onCreateView stores
 * the context that onResume and onPause use to register and unregister the receiver, so the
 * receiver is active only between those two calls.
 */
package com.melrorel.campusshield.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.APP_COLOR_PRIMARY
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.ChatListAdapter
import com.melrorel.campusshield.helpers.AppColors
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.Chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ChatFragment : Fragment() {
    private lateinit var ctx: Context
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    val apiService = MelroRelApiService.getMelroRelApi()

    /**
     * Placeholder until onAttach replaces it with the AppColors value; onAttach runs before
     * onCreate, so the adapter is built with the replaced colour.
     */
    private var primaryColor = APP_COLOR_PRIMARY

    /**
     * getChats only clears and refills this instance and never reassigns it, then notifies the
     * adapter that was built from it.
     */
    var chats: MutableList<Chat> = mutableListOf()

    // Reloads the chat list whenever a "new-chat" broadcast arrives
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getChats()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        viewAdapter = ChatListAdapter(chats, primaryColor)

        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)

        val chatPreviewBackground: ConstraintLayout = view.findViewById(R.id.chatPreviewBackground)

        // Color.parseColor throws IllegalArgumentException if primaryColor is not a colour string
        // it can parse.
        chatPreviewBackground.setBackgroundColor(getOffsetGrey(Color.parseColor(primaryColor)))

        view.findViewById<Button>(R.id.buttonNewChat).setOnClickListener {
            val intent = Intent("feature-click")
            intent.putExtra("feature", "chat")
            // Sent on the app-local bus, so only receivers registered for "feature-click" see it;
            // the "feature" extra tells them which feature was clicked.
            LocalBroadcastManager.getInstance(this.context!!).sendBroadcast(intent)
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.chatPreviewRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }
        // Kept for onResume and onPause, which run after onCreateView, so this lateinit is set by
        // the time they read it.
        ctx = view.context

        return view
    }

    private fun getChats() {
        // GlobalScope is not tied to the fragment's lifecycle, so the block can finish after the
        // view is gone; that is why the view lookup below uses safe calls.
        GlobalScope.launch(Dispatchers.Main) {
            val apiResultHandler = ApiResultHandler()

            // The result may be null, which the check below treats like an empty answer.
            val chats = apiResultHandler.safeApiCall({
                apiService.getUniqueChatsAsync().await()
            }, "Error getting institution lists")

            // The list is emptied only once the answer is in, together with the adapter's notice,
            // so the rows shown always match it. A null or empty answer leaves it empty.
            this@ChatFragment.chats.clear()
            if (chats != null && chats.size != 0) {
                for (chat in chats) {
                    this@ChatFragment.chats.add(chat)
                }
            }
            val textZeroChats = this@ChatFragment.view?.findViewById<TextView>(R.id.textZeroChats);
            // For example, 0 chats make the empty-list label VISIBLE and 3 chats hide it with
            // GONE.
            textZeroChats?.visibility = if (this@ChatFragment.chats.size == 0) View.VISIBLE else View.GONE
            this@ChatFragment.viewAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause limits refreshes to while the fragment is
        // resumed. The direct getChats call then picks up any chats announced while paused.
        LocalBroadcastManager.getInstance(this.ctx).registerReceiver(
            mMessageReceiver, IntentFilter("new-chat")
        )
        getChats()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this.ctx).unregisterReceiver(mMessageReceiver);
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws RuntimeException below unless the host context implements the listener interface.
        primaryColor = AppColors(context).getAppColorPrimary()

        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Declares no methods; onAttach only requires the host to implement it.
     */
    interface OnFragmentInteractionListener {

    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ChatFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
