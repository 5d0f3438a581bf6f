/*
 * Shows one cell per role string. Tapping a cell hands that string to the owning
 * AssessmentOverlayFragment through selectRole.
 */
package com.melrorel.campusshield.featureOverlays

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R

/**
 * myDataset is only read, so its size and order decide the rows.
 */
class RoleSelectionAdapter(private val homeView: AssessmentOverlayFragment, private val myDataset: List<String>, private val primaryColor: String) :
    RecyclerView.Adapter<RoleSelectionAdapter.MyViewHolder>() {

    class MyViewHolder(val frameLayout: FrameLayout) : RecyclerView.ViewHolder(frameLayout)

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RoleSelectionAdapter.MyViewHolder {
        val frameLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_assessment_role, parent, false) as FrameLayout
        return MyViewHolder(frameLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val textView = holder.frameLayout.findViewById<TextView>(R.id.assessmentRoleCell)
        textView.text = myDataset[position]
        // The listener is set again on each bind, so a recycled cell reports its current role.
        holder.frameLayout.setOnClickListener {
            // The position captured at bind time picks the string that is passed on.
            homeView.selectRole(myDataset[position])
        }
    }

    /**
     * One cell per string; an empty list shows no cells.
     */
    override fun getItemCount() = myDataset.size
}
