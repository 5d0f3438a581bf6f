/*
 * Collects a 4- or 6-digit PIN through one hidden EditText and copies each typed character into a
 * row of six boxes, with a marker that slides to the next empty box. onCreate reads the
 * newInstance arguments. onCreateView hides the fifth and sixth boxes for a 4-digit PIN, styles
 * the boxes and wires the listeners. Tapping any box toggles the soft keyboard and focuses the
 * hidden field. The keyboard's Done action passes the entered text to the host through
 * OnFragmentInteractionListener, which onAttach requires the host to implement.
 */
package com.melrorel.campusshield.accessories

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melrorel.campusshield.R
import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 * Use the [PinFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
private const val NUM_DIGITS = "numDigits"
private const val TEXT_COLOR = "textColor"
private const val BACKGROUND_COLOR = "backgroundColor"

class PinFragment : Fragment() {
    /**
     * Only 4 hides boxes; any other value leaves all six visible while still capping input at
     * numDigits.
     */
    private var numDigits: Int = 4
    private var textColor: String? = null
    private var backgroundColor: String? = null
    private var mContext: Context? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Position the marker is reset to when the watcher's animation code throws.
     */
    private var initialX = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag("PinFragment")
        arguments?.let {
            // getInt returns 0 when the key is absent. That caps the input at zero characters and
            // shows all six boxes.
            numDigits = it.getInt(NUM_DIGITS)
            textColor = it.getString(TEXT_COLOR)
            backgroundColor = it.getString(BACKGROUND_COLOR)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pin, container, false)

        if (numDigits == 4) {
            val spacer4 = view.findViewById<Space>(R.id.spacer4)
            spacer4.visibility = View.GONE
            val spacer5 = view.findViewById<Space>(R.id.spacer5)
            spacer5.visibility = View.GONE
            val pin5 = view.findViewById<TextView>(R.id.pin5)
            pin5.visibility = View.GONE
            val pin6 = view.findViewById<TextView>(R.id.pin6)
            pin6.visibility = View.GONE
        }

        var pinMarker = view.findViewById<TextView>(R.id.pinMarker)
        initialX = pinMarker.x

        val textFields = listOf(
            view.findViewById<TextView>(R.id.pin1),
            view.findViewById<TextView>(R.id.pin2),
            view.findViewById<TextView>(R.id.pin3),
            view.findViewById<TextView>(R.id.pin4),
            view.findViewById<TextView>(R.id.pin5),
            view.findViewById<TextView>(R.id.pin6)
        )

        for (field in textFields) {
            field.text = ""
            field.textSize = 18f
            val drawable = GradientDrawable()
            drawable.cornerRadius = 10f
            // A missing background colour falls back to white and a missing text colour to black.
            drawable.setColor(Color.parseColor(backgroundColor ?: "#FFFFFF"))
            field.background = drawable;
            field.setTextColor(Color.parseColor(textColor ?: "#000000"))

            // Every box opens the same keyboard, because all typing goes into the one hidden
            // field.
            field.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View?) {
                    toggleKeyboard()
                }
            })
        }

        pinMarker = view.findViewById<TextView>(R.id.pinMarker)
        // The marker is painted in the box background colour.
        pinMarker.setTextColor(Color.parseColor(backgroundColor ?: "#FFFFFF"))

        val hiddenInput = view.findViewById<EditText>(R.id.hiddenInput)
        hiddenInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                // Cuts extra characters. Setting the text runs this watcher again, and on that
                // pass the length equals numDigits, so the cut does not repeat.
                if (text.length > numDigits) {
                    requireView().findViewById<EditText>(R.id.hiddenInput).setText(
                        requireView().findViewById<EditText>(R.id.hiddenInput).text.subSequence(
                            0, numDigits
                        ).toString()
                    )
                    requireView().findViewById<EditText>(R.id.hiddenInput).setSelection(numDigits)
                }
                // The marker fades out once all digits are entered and shows again when a digit is
                // removed.
                val opacity = if (text.length < numDigits) 1f else 0f
                try {
                    val isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)
                    // The marker moves one box width plus one spacer width per entered character.
                    // For example, a 40 px box and a 10 px spacer with 2 characters give 100 px.
                    // The sign is flipped for right-to-left layouts.
                    var newXPosition = ((requireView().findViewById<TextView>(R.id.pin1).width +
                            requireView().findViewById<Space>(R.id.spacer1).width) *
                            requireView().findViewById<EditText>(R.id.hiddenInput).text.length).toFloat()
                    if (isRightToLeft) {
                        newXPosition = -newXPosition
                    }
                    // At full length the marker stays where it was and only its alpha changes.
                    if (text.length < numDigits) {
                        var translate = ObjectAnimator.ofFloat(
                            requireView().findViewById<TextView>(R.id.pinMarker),
                            "translationX",
                            newXPosition
                        )
                        translate.duration = 250
                        translate.start()
                    }
                    var animation = ObjectAnimator.ofFloat(
                        requireView().findViewById<TextView>(R.id.pinMarker),
                        "alpha",
                        opacity
                    )
                    animation.duration = 75
                    animation.start()
                }catch (e: Exception) {
                    // If anything above throws, the marker goes back to its start position and is
                    // made fully visible.
                    requireView().findViewById<TextView>(R.id.pinMarker).x = initialX
                    requireView().findViewById<TextView>(R.id.pinMarker).alpha = 1f
                }
            }

            override fun beforeTextChanged(
                text: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
                Timber.d("Before text changes")
            }

            override fun onTextChanged(
                text: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Rewrites all six boxes on each change, so deletions and pastes clear any box
                // past the current length.
                requireView().findViewById<TextView>(R.id.pin1).text = if(text.isNotEmpty()) text[0].toString() else ""
                requireView().findViewById<TextView>(R.id.pin2).text = if(text.length > 1) text[1].toString() else ""
                requireView().findViewById<TextView>(R.id.pin3).text = if(text.length > 2) text[2].toString() else ""
                requireView().findViewById<TextView>(R.id.pin4).text = if(text.length > 3) text[3].toString() else ""
                requireView().findViewById<TextView>(R.id.pin5).text = if(text.length > 4) text[4].toString() else ""
                requireView().findViewById<TextView>(R.id.pin6).text = if(text.length > 5) text[5].toString() else ""
            }
        })
        hiddenInput.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var isDone = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isDone = true
                    toggleKeyboard()

                    // Submits whatever the hidden field holds, even if it is shorter than
                    // numDigits.
                    listener?.let {
                        it.submitPin(requireView().findViewById<EditText>(R.id.hiddenInput).text.toString())
                    }
                }

                return isDone
            }
        })


        return view
    }

    /**
     * Empties the hidden field and all six boxes. Errors, such as there being no view yet, are
     * logged instead of thrown.
     */
    fun clearPin() {
        try {
            requireView().findViewById<EditText>(R.id.hiddenInput).setText("")

            requireView().findViewById<TextView>(R.id.pin1).text = ""
            requireView().findViewById<TextView>(R.id.pin2).text = ""
            requireView().findViewById<TextView>(R.id.pin3).text = ""
            requireView().findViewById<TextView>(R.id.pin4).text = ""
            requireView().findViewById<TextView>(R.id.pin5).text = ""
            requireView().findViewById<TextView>(R.id.pin6).text = ""
        }catch (e: Exception) {
            Log.e("Pin", e.message ?: "")
        }
    }

    /**
     * Does nothing while the fragment has no context. Focusing the hidden field sends keystrokes
     * to the watcher above.
     */
    fun toggleKeyboard() {
        if (context != null) {
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager!!.toggleSoftInputFromWindow(
                requireView().findViewById<EditText>(R.id.hiddenInput).applicationWindowToken,
                InputMethodManager.SHOW_FORCED,
                0
            )

            requireView().findViewById<EditText>(R.id.hiddenInput).requestFocus()
        }
    }

    /**
     * Hides the soft keyboard for the hidden field's window; this needs both a context and a view.
     */
    fun closeKeyboard() {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.hideSoftInputFromWindow(
            requireView().findViewById<EditText>(R.id.hiddenInput).applicationWindowToken,
            0
        ) //Hide keyboard
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context

        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a Done action after detach does not reach the old host.
        listener = null
    }

    /**
     * Implemented by the host to receive the entered PIN when the keyboard's Done action fires.
     */
    interface OnFragmentInteractionListener {
        fun submitPin(pin: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(numDigits: Int, textColor: String, backgroundColor: String) =
            PinFragment().apply {
                // onCreate reads these back; both colours must be strings that Color.parseColor
                // accepts.
                arguments = Bundle().apply {
                    putInt(NUM_DIGITS, numDigits)
                    putString(TEXT_COLOR, textColor)
                    putString(BACKGROUND_COLOR, backgroundColor)
                }
            }
    }
}
