/*
 * Binds a mutable list of safety contacts to check-box rows, one row per contact. The adapter
 * holds the list it is given rather than a copy, so whoever owns the list can refill it in place
 * and call a notify method to refresh the rows. A tap on a row writes the new checked state back
 * onto that contact object, and the fragment later reads those flags.
 */
package com.melrorel.campusshield.featureOverlays

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.SafetyContact

class SafetyTimerOverlayAdapter (private val myDataset: MutableList<SafetyContact>, private val primaryColor: String) :
    RecyclerView.Adapter<SafetyTimerOverlayAdapter.MyViewHolder>() {

    class MyViewHolder(val frameLayout: FrameLayout, val context: Context) : RecyclerView.ViewHolder(frameLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val item = inflater.inflate(R.layout.cell_check_box, parent, false) as FrameLayout

        return MyViewHolder(item, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val contact = myDataset[position]
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).text = contact.contactFullName
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).isChecked = contact.hasBeenChecked

        // buttonTintList exists only on API 21 and later, so older devices keep the default tint;
        // primaryColor must be a string Color.parseColor accepts, or binding throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { holder.frameLayout.findViewById<CheckBox>(R.id.institution).buttonTintList = ColorStateList.valueOf(Color.parseColor(primaryColor)) }

        holder.frameLayout.setOnClickListener(View.OnClickListener {
            // The model is flipped, not the view; the full rebind from notifyDataSetChanged then
            // redraws the box from hasBeenChecked, so view and model cannot drift apart.
            contact.hasBeenChecked = !contact.hasBeenChecked
            notifyDataSetChanged()
        })
    }

    override fun getItemCount() = myDataset.size
}
