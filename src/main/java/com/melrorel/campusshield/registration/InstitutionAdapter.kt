/*
 * Binds InstitutionSettings items to checkbox rows and lets the user pick one institution by
 * tapping a row. Each tap records the tapped position, rewrites every item's registration flag by
 * comparing institution ids, and redraws the whole list so the checked box follows the tap.
 */
package com.melrorel.campusshield.registration

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.models.InstitutionSettings

/**
 * Single-choice list. The choice is held both in selectedItem and in each item's
 * isSelectedForRegistration flag.
 */
class InstitutionAdapter(private val myDataset: List<InstitutionSettings>) :
    RecyclerView.Adapter<InstitutionAdapter.MyViewHolder>() {

    class MyViewHolder(val frameLayout: FrameLayout) : RecyclerView.ViewHolder(frameLayout)

    /**
     * Null until the first tap, so initially no row is checked.
     */
    private var selectedItem: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): InstitutionAdapter.MyViewHolder {
        val frameLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_check_box, parent, false) as FrameLayout
        return MyViewHolder(frameLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder,
                                  position: Int) {
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).text = myDataset[position].institutionName
        holder.frameLayout.findViewById<CheckBox>(R.id.institution).isChecked = (position == selectedItem)

        holder.frameLayout.setOnClickListener {
            selectedItem = position
            myDataset.forEach {
                // Matching uses institutionId, so every item sharing the tapped id is flagged,
                // while only the tapped position shows as checked.
                it.isSelectedForRegistration = it.institutionId == myDataset[position].institutionId
            }
            // A full refresh makes the previously checked row rebind and show as unchecked.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = myDataset.size
}
