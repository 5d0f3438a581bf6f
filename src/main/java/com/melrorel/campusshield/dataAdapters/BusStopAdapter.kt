/*
 * Shows a route's bus stops as tappable rows labeled with each stop's location name. Tapping a row
 * opens BusTrackerStopDetailActivity. The stop is read once per bind and captured by the click
 * listener, and its name, info and pickup times travel as extras. The detail screen therefore
 * never reads back into this list. The featureLabel given at construction is forwarded unchanged
 * on every tap.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.BusTrackerStopDetailActivity
import com.melrorel.campusshield.models.BusStop

class BusStopAdapter(private val myDataset: List<BusStop>,
                     private val featureLabel: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class MyViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        // create a new view
        val cell = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_text_with_chevron, parent, false) as ConstraintLayout

        // return a view holder
        return MyViewHolder(cell)
    }

    override fun getItemCount() = myDataset.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        // replace the contents of the view with that element
        val busStop = myDataset[position]

        if (holder is MyViewHolder) {
            // get this from position
            val cellLabel = holder.cell.findViewById<TextView>(R.id.cellLabel)
            cellLabel.text = busStop.locationName

            holder.cell.setOnClickListener {
                // go to detail page
                val myIntent = Intent(it.context, BusTrackerStopDetailActivity::class.java)
                myIntent.putExtra("featureLabel", featureLabel)
                myIntent.putExtra("locationName", busStop.locationName)
                myIntent.putExtra("locationInfo", busStop.locationInfo)
                // The pickup times go under the key stopTimes, and the detail screen must read
                // them by that name.
                myIntent.putExtra("stopTimes", busStop.pickupTime)

                it.context.startActivity(myIntent)
            }
        }
    }
}
