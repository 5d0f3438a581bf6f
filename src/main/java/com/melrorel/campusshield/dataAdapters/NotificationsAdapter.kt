/*
 * Shows a list of user notifications, picking one of two row types per item from its notification
 * type string. getItemViewType and onCreateViewHolder must agree on the two type constants. Mass
 * notices and tip solicitations get the message with href tags stripped, the title, and an
 * envelope icon coloured by whether the item was viewed. Tapping one sends a local "feature-click"
 * broadcast carrying the notification's fields. Other notifications get the same layout but have
 * nothing bound to it.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.helpers.stripHrefTags
import com.melrorel.campusshield.models.UserNotification

/**
 * primaryColor is passed to Color.parseColor on every mass-notification bind, so it must be a
 * colour string that method accepts, such as "#1A73E8", or binding throws
 * IllegalArgumentException.
 */
class NotificationsAdapter(private val myDataset: List<UserNotification>,
                           private val primaryColor: String): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  class MassNotificationViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)
  class OtherViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

  companion object {
    /**
     * These values are what getItemViewType returns and what onCreateViewHolder switches on.
     */
    private const val TYPE_MASS_NOTIFICATION = 0
    private var TYPE_OTHER = 1
  }

  // Create new views (invoked by the layout manager)
  override fun onCreateViewHolder(parent: ViewGroup,
                                  viewType: Int): RecyclerView.ViewHolder {
    // create a new view
    var viewHolder: RecyclerView.ViewHolder
    val inflater = LayoutInflater.from(parent.context)
    // Any view type other than the two constants throws.
    when (viewType) {
      TYPE_MASS_NOTIFICATION -> {
        val cell = inflater
          .inflate(R.layout.cell_title_message_preview, parent, false) as ConstraintLayout
        viewHolder = MassNotificationViewHolder(cell)
      }
      // Both branches inflate the same layout; only the holder class differs, and onBindViewHolder
      // uses that class to decide whether to fill the row.
      TYPE_OTHER -> {
        val cell = inflater
          .inflate(R.layout.cell_title_message_preview, parent, false) as ConstraintLayout
        viewHolder = OtherViewHolder(cell)
      }
      else -> throw IllegalArgumentException()
    }

    return viewHolder

  }

  override fun getItemViewType(position: Int): Int {
    // Lowercasing makes the match case-insensitive, so "MassNote" or "TIPSOLICITATION" map to
    // TYPE_MASS_NOTIFICATION, while any other string maps to TYPE_OTHER.
    return when (myDataset[position].notificationType.toLowerCase()) {
      "massnote", "tipsolicitation" -> TYPE_MASS_NOTIFICATION
      else -> TYPE_OTHER
    }
  }

  // Replace the contents of a view (invoked by the layout manager)
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val drawable = GradientDrawable()
    drawable.cornerRadius = 25F

    when (holder) {
      is MassNotificationViewHolder -> {
        drawable.setColor(Color.parseColor(primaryColor))
        holder.cell.findViewById<TextView>(R.id.labelMessage).text = stripHrefTags(
          myDataset[position].message)
        holder.cell.findViewById<TextView>(R.id.labelTitle).text = myDataset[position].title
        holder.cell.findViewById<TextView>(R.id.previewIcon).text = holder.cell.context.getString(
          R.string.fa_envelope_square)
        // A viewed item gets the primary colour's grey offset darkened by 50; an unviewed one
        // keeps the primary colour.
        holder.cell.findViewById<TextView>(R.id.previewIcon).setTextColor(
          if (myDataset[position].viewed)
            darkenColorBy(Color.parseColor(primaryColor).getOffsetGrey(), 50F)
          else
            Color.parseColor(primaryColor)
        )
        holder.cell.findViewById<ConstraintLayout>(R.id.cellBackground).setBackgroundColor(Color.WHITE)

        holder.cell.setOnClickListener {
          // Receivers registered for "feature-click" tell this case apart by the "feature" extra
          // "notification", then read the remaining extras to show the notification.
          val intent = Intent("feature-click")
          intent.putExtra("feature", "notification")
          intent.putExtra("notificationId", myDataset[position].notificationId)
          intent.putExtra("title", myDataset[position].title)
          intent.putExtra("message", myDataset[position].message)
          intent.putExtra("date", myDataset[position].date)
          intent.putExtra("notificationType", myDataset[position].notificationType)
          intent.putExtra("categoryId", myDataset[position].categoryId)
          intent.putExtra("safetyPolling", myDataset[position].safetyPolling)
          LocalBroadcastManager.getInstance(holder.cell.context).sendBroadcast(intent)

        }
      }
      is OtherViewHolder -> {
      }
    }
  }

  override fun getItemCount() = myDataset.size

}
