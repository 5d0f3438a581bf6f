package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.PointOfInterest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocationsListAdapter(private val myDataset: MutableList<PointOfInterest>, private val apiService: MelroRelApiService?)
  : RecyclerView.Adapter<LocationsListAdapter.MyViewHolder>() {

  /**
   * Set in onCreateViewHolder and read in onBindViewHolder, so it is only valid once at least one
   * holder has been created.
   */
  lateinit var context: Context

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  class MyViewHolder(val constraintLayout: ConstraintLayout) : RecyclerView.ViewHolder(constraintLayout)

  // Create new views (invoked by the layout manager)
  override fun onCreateViewHolder(parent: ViewGroup,
                                  viewType: Int): LocationsListAdapter.MyViewHolder {
    // create a new view
    context = parent.context
    val cell = LayoutInflater.from(parent.context)
      .inflate(R.layout.cell_with_icon,
        parent, false) as ConstraintLayout


    return MyViewHolder(cell)
  }

  // Replace the contents of a view (invoked by the layout manager)
  override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    val current = myDataset[position]
    holder.constraintLayout.findViewById<TextView>(R.id.cellLabel).text = current.name
    holder.constraintLayout.findViewById<TextView>(R.id.addressLabel).text = current.address
    holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).text = context.getString(R.string.fa_map_pin)
    // The icon is a font glyph from a string resource, so its size is set as text size, in sp.
    holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).textSize = 25F

  }

  override fun getItemCount() = myDataset.size

  fun deleteItem(position: Int) {
    // The item is read before the coroutine starts, so the request deletes whatever sat at this
    // position at call time.
    val item = myDataset[position]
    GlobalScope.launch(Dispatchers.Main) {
      // Without an API service the item stays in the list and nothing is removed.
      if (apiService == null) return@launch

      val response = ApiResultHandler().safeApiCall(call = { apiService.deletePointOfInterestAsync(
        poi = item).await() },
        errorMessage = "Error deleting location")
      // The row is removed only once the server confirms, at the index the item has by then; a
      // refused delete brings the swiped row back.
      val index = myDataset.indexOf(item)
      if (response?.success != true) {
        notifyItemChanged(index)
        return@launch
      }
      myDataset.removeAt(index)
      notifyItemRemoved(index)
    }

  }

}
