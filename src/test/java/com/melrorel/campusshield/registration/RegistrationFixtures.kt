package com.melrorel.campusshield.registration

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.melrorel.campusshield.AppCase
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.PinFragment
import stubs.backend.StandInBackend
import stubs.backend.User

/** Types a code into the PinFragment held in the given container and presses Done. */
fun enterPin(activity: FragmentActivity, containerId: Int, code: String) {
    val pin = activity.supportFragmentManager.findFragmentById(containerId) as PinFragment
    val input = pin.requireView().findViewById<EditText>(R.id.hiddenInput)
    input.setText(code)
    // The code is submitted by the editor's Done action, as the keyboard would submit it.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE)
}

/** An account the stand-in already holds, with a phone number the app's forms accept. */
fun existingUser(): User = StandInBackend.inspect { s ->
    val id = s.nextId()
    // The phone is "+1555", then the id, then "012". For id 1234 this gives "+15551234012".
    User(id, "Jordan", "Lee", "jordan$id@example.edu", "+1555${id}012", 157).also { s.users.add(it) }
}

/** The classes of the activities the app has started since the last look. */
fun AppCase.startedSince(): List<String> =
    generateSequence { nextStarted() }.map { it.component?.className.orEmpty() }.toList()

/** Marks the stand-in's request log now; paths() gives the paths requested since. */
class RequestWatch {
    // The mark is null when the log is empty.
    private val mark = StandInBackend.inspect { it.requestLog.lastOrNull() }

    fun paths(): List<String> = StandInBackend.inspect { s ->
        val at = s.requestLog.indexOfFirst { it === mark }
        s.requestLog.drop(at + 1).map { it["path"] as String }
    }
}

/** The rows a list shows now. */
fun rows(list: ViewGroup): List<View> = (0 until list.childCount).map { list.getChildAt(it) }
