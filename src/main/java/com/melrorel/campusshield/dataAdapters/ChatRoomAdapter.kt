/*
 * Displays the messages of one chat in a RecyclerView, using two row layouts chosen by sender.
 * getItemViewType maps each message to a view type, onCreateViewHolder inflates the matching cell,
 * and onBindViewHolder fills the text, timestamp and rounded background according to the holder
 * class. The context field is set in onCreateViewHolder and read by getRelativeTime, so binding
 * depends on at least one holder having been created first. Timestamps are parsed by hand into UTC
 * times and shown as short relative phrases.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.Chat

class ChatRoomAdapter(private val myDataset: List<Chat>, private val primaryColor: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Being lateinit, reading this before onCreateViewHolder has run throws
     * UninitializedPropertyAccessException; each call overwrites it with the parent's context.
     */
    lateinit var context: Context

    override fun getItemViewType(position: Int): Int {
        // The sender type is lowercased before comparing, so any casing of "appuser" gives the
        // right-hand layout; every other value, including an empty string, gives the left-hand
        // one.
        return if (myDataset[position].user_type.toLowerCase() == "appuser") TYPE_APPUSER else TYPE_OTHER
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class LeftViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)


    class RightViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)


        /**
         * getItemViewType only returns these two constants, so the exception branch is reached
         * only if some other view type is passed in.
         */
        if (viewType == TYPE_APPUSER) {
            return RightViewHolder(inflater.inflate(R.layout.cell_chat_right, parent, false) as ConstraintLayout)
        } else if (viewType == TYPE_OTHER){
            return LeftViewHolder(inflater.inflate(R.layout.cell_chat_left, parent, false) as ConstraintLayout)
        } else {
            throw IllegalArgumentException()
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // A fresh drawable on each bind keeps rows from sharing one mutable background; the radius
        // is in pixels.
        val shape = GradientDrawable()
        shape.cornerRadius = 25.0F

        when (holder) {
            is LeftViewHolder -> {

                shape.setColor(Color.parseColor(primaryColor))

                // The two-argument fromHtml overload needs API 24, so older releases fall back to
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.cell.findViewById<TextView>(R.id.chatText).text = Html.fromHtml(myDataset[position].message,Html.FROM_HTML_MODE_COMPACT)
                } else {
                    holder.cell.findViewById<TextView>(R.id.chatText).text = Html.fromHtml(myDataset[position].message)
                }
                holder.cell.findViewById<TextView>(R.id.chatTimestamp).text = getRelativeTime(
                    myDataset[position].created)
                // This makes links in the HTML-rendered text respond to taps.
                holder.cell.findViewById<TextView>(R.id.chatText).movementMethod = LinkMovementMethod.getInstance()
                holder.cell.findViewById<TextView>(R.id.chatText).setTextColor(Color.WHITE)
                holder.cell.findViewById<TextView>(R.id.chatText).background = shape
            }

            is RightViewHolder -> {
                // Right-hand messages are set as plain text, so any markup in them shows
                // literally.
                holder.cell.findViewById<TextView>(R.id.chatText).text = myDataset[position].message

                shape.setColor(Color.WHITE)
                holder.cell.findViewById<TextView>(R.id.chatText).background = shape
                holder.cell.findViewById<TextView>(R.id.chatTimestamp).text = getRelativeTime(
                    myDataset[position].created)
            }

        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

    // Parses a "yyyy-MM-dd HH:mm:ss[.SSS]" UTC timestamp and describes how long ago it was
    fun getRelativeTime(dateString: String?): String {
        val now = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC)
        if (dateString != null) {
            // Removing 'T' and 'Z' turns the ISO form into the space-separated form, so both split
            // into a date part and a time part.
            val components = dateString.replace('T',' ').replace("Z","").split(' ')

            val dateComponents = components[0].split('-')
            val timeComponents = components[1].split(':')
            if (dateComponents.size == 3) {

                val year = dateComponents[0].toInt()
                val month = dateComponents[1].toInt()
                val day = dateComponents[2].toInt()
                var hour = 0
                var minute = 0
                var second = 0
                var millis = 0
                // A time part without exactly three colon-separated fields leaves the time at
                // midnight.
                if (timeComponents.size == 3) {
                    hour = timeComponents[0].toInt()
                    minute = timeComponents[1].toInt()
                    if (timeComponents[2].contains('.')) {
                        val seconds = timeComponents[2].split('.')
                        second = seconds[0].toInt()
                        // The fraction digits are read as a whole number of milliseconds, so
                        // ".678" gives 678.
                        millis = seconds[1].toInt()
                    } else {
                        second = timeComponents[2].toInt()
                    }

                }

                val then = org.joda.time.DateTime(year, month, day, hour, minute, second, millis, org.joda.time.DateTimeZone.UTC)

                // Worked example: a diff of 10000 gives the "few seconds" string, 40000 gives the
                // thirty-seconds string, and 120000 goes to DateUtils. A future timestamp gives a
                // negative diff, which also lands in the first branch.
                val diff = now.millis - then.millis

                return if (diff < 60000) {
                    if (diff < 15000) {
                        context.getString(R.string.a_few_seconds_ago)
                    } else {
                        context.getString(R.string.thirty_seconds_ago)
                    }
                } else {
                    // A minimum resolution of 0 lets DateUtils choose the unit, such as minutes,
                    // hours or days.
                    android.text.format.DateUtils.getRelativeTimeSpanString(
                        then.millis,
                        now.millis,
                        0L
                    ).toString()
                }
            } else {
                return ""
            }
        } else {
            return ""
        }
    }

    companion object {
        private const val TYPE_APPUSER = 0
        private  var TYPE_OTHER = 1
    }


}
