/*
 * Shows bus routes as tappable rows, each labeled with the route's name. Tapping a row opens
 * BusTrackerStopsActivity with the feature label and that route's id as extras. RecyclerView calls
 * onCreateViewHolder to inflate a row and onBindViewHolder to fill it. The adapter never changes
 * its list, so the row count is whatever the passed list holds.
 */
package com.melrorel.campusshield.dataAdapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.BusTrackerStopsActivity
import com.melrorel.campusshield.models.BusRoute

class BusRouteAdapter(private val myDataset: List<BusRoute>,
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

    /**
     * Work happens only for MyViewHolder; any other holder type is left as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        // replace the contents of the view with that element
        if (holder is MyViewHolder) {
            // get this from position
            val cellLabel = holder.cell.findViewById<TextView>(R.id.cellLabel)
            cellLabel.text = myDataset[position].name

            // Setting the listener on each bind replaces whatever listener a recycled row held
            // from its earlier route.
            holder.cell.setOnClickListener {
                // go to detail page
                val myIntent = Intent(it.context, BusTrackerStopsActivity::class.java)
                myIntent.putExtra("featureLabel", featureLabel)
                // The receiving screen must read these extras under exactly these key names.
                myIntent.putExtra("routeId", myDataset[position].id)
                it.context.startActivity(myIntent)
            }
        }
    }
}
