package com.melrorel.campusshield.dataAdapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.NotificationList

class NotificationListAdapter(private val myDataset: List<NotificationList>,
                              private val primaryColor: String)
  : RecyclerView.Adapter<NotificationListAdapter.MyViewHolder>() {

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  class MyViewHolder(val frameLayout: FrameLayout) : RecyclerView.ViewHolder(frameLayout)

  // Create new views (invoked by the layout manager)
  override fun onCreateViewHolder(parent: ViewGroup,
                                  viewType: Int): NotificationListAdapter.MyViewHolder {
    // create a new view
    val frameLayout = LayoutInflater.from(parent.context)
      .inflate(R.layout.cell_check_box,
        parent, false) as FrameLayout


    return MyViewHolder(frameLayout)
  }

  // Replace the contents of a view (invoked by the layout manager)
  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    holder.frameLayout.findViewById<CheckBox>(R.id.institution).text =
      myDataset[position].name
    holder.frameLayout.findViewById<CheckBox>(R.id.institution).isChecked =
      myDataset[position].hasBeenJoined
    // buttonTintList exists only from API 21, so older devices keep the default checkbox tint.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // primaryColor must be a string Color.parseColor accepts, such as "#RRGGBB". Any other
      // string throws IllegalArgumentException on every bind.
      holder.frameLayout.findViewById<CheckBox>(R.id.institution)
        .buttonTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
    }

    holder.frameLayout.setOnClickListener {
      // Clicks flip hasBeenJoined on the caller's own model object, and then every row is rebound
      // so each checkbox shows the model again. The position is the one captured at bind time.
      myDataset[position].hasBeenJoined = !myDataset[position].hasBeenJoined
      notifyDataSetChanged()
    }
  }

  override fun getItemCount() = myDataset.size

}
