/*
 * Backs a RecyclerView list of tip categories: each row shows the category name beside an icon
 * tinted with the given color. Tapping a row starts SubmitTipActivity and passes the category
 * name, the category id and the tip title as extras. The adapter keeps a reference to the list it
 * was given, so items appended to that list show up once the adapter is notified.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.SubmitTipActivity
import com.melrorel.campusshield.models.TipCategory

class TipOverlayAdapter(private val myDataset: List<TipCategory>, private val tipTitle: String, private val primaryColor: String) :
        RecyclerView.Adapter<TipOverlayAdapter.MyViewHolder>() {

    /**
     * Keeps the parent's context so binding can resolve string resources without reaching through
     * the view.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context) :
            RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val constraintLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout

        return MyViewHolder(constraintLayout, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tipCategory = myDataset[position]
        // The shared cell layout has an address label, and every tip row hides it.
        holder.constraintLayout.findViewById<TextView>(R.id.addressLabel).visibility = View.GONE
        holder.constraintLayout.findViewById<TextView>(R.id.cellLabel).text = tipCategory.name
        // Color.parseColor throws IllegalArgumentException unless primaryColor is a color string
        // such as "#RRGGBB".
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).setTextColor(Color.parseColor(primaryColor))
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).text = holder.context.getString(R.string.fa_eye)
        // The listener is set again on each bind, so a recycled row always opens the category at
        // its current position.
        holder.constraintLayout.setOnClickListener {
            val intent = Intent(it.context, SubmitTipActivity::class.java).apply {
                putExtra("categoryName", tipCategory.name)
                putExtra("categoryId", tipCategory.id)
                putExtra("tipTitle", tipTitle)
            }
            it.context.startActivity(intent)
        }
    }

    /**
     * The count is read from the list each time, so it follows appends made after construction.
     */
    override fun getItemCount() = myDataset.size
}
