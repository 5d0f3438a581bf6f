/*
 * Shows a list of UserAction items as rounded white tiles in a RecyclerView, each with its icon
 * and label tinted from the primaryColor string. onCreateViewHolder inflates the cell layout and
 * keeps the parent's context in the holder. onBindViewHolder styles the tile and attaches a click
 * handler chosen by actionType. A handler either starts an activity through that context or sends
 * an in-process broadcast. The myLocations handler reads hasUserSetLocations only when tapped.
 */
package com.melrorel.campusshield.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.accesspoints.MyLocationsActivity
import com.melrorel.campusshield.helpers.darkenColorBy
import com.melrorel.campusshield.registration.SafetyPinActivity

class UserActionAdapter(private val myDataset: List<UserAction>, private val primaryColor: String) : RecyclerView.Adapter<UserActionAdapter.MyViewHolder>() {
    /**
     * Never read or written.
     */
    private var selectedItem: Int? = null

    /**
     * The myLocations handler reads this when tapped, not when bound, so a change is seen by tiles
     * already on screen without rebinding. While false, the modal opens instead of
     * MyLocationsActivity.
     */
    var hasUserSetLocations: Boolean = false

    /**
     * The context is the parent's context at inflation time and is used to start activities and to
     * get the LocalBroadcastManager.
     */
    class MyViewHolder(val constraintLayout: ConstraintLayout, val context: Context): RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val vg = LayoutInflater.from(parent.context).inflate(R.layout.cell_useraction, parent, false) as ConstraintLayout

        return MyViewHolder(vg, parent.context)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val action = myDataset[position]
        val actionType = action.actionType

        val box = holder.constraintLayout.findViewById<ConstraintLayout>(R.id.featureBox)
        val image = holder.constraintLayout.findViewById<TextView>(R.id.featureImage)
        val text = holder.constraintLayout.findViewById<TextView>(R.id.featureLabel)

        text.text = action.label

        text.setTextColor(Color.parseColor(primaryColor).darkenColorBy(15f))

        //Background outline style
        val shape = GradientDrawable()
        // The value is in pixels. It is not scaled by screen density.
        shape.cornerRadius = 60.0f
        shape.setColor(Color.WHITE)

        //Set styles based on action
        val myIconColor = Color.parseColor(primaryColor)
        image.setTextColor(myIconColor)
        box.background = shape
        image.text = when(actionType){
            "myLocations" -> holder.context.getString(R.string.fa_map_pin)
            "viewBadge" -> holder.context.getString(R.string.fa_shield)
            else -> holder.context.getString(R.string.fa_circle)
        }

        image.text = myDataset[position].icon

        //Register click actions here!
        when(actionType) {
            "securePin" -> box.setOnClickListener {
                // The isEditing extra set to true tells SafetyPinActivity it was opened from here
                // and not from registration.
                val intent = Intent(holder.context, SafetyPinActivity::class.java)
                intent.putExtra("isEditing", true)
                ContextCompat.startActivity(holder.context, intent, null)
            }
            "myLocations" -> box.setOnClickListener {
                // As an example, when hasUserSetLocations is false, a tap opens ModalActivity with
                // modalIdentifier set to myLocations.
                if(!this.hasUserSetLocations) {
                    val intent = Intent(holder.context, ModalActivity::class.java)
                    intent.putExtra("modalIdentifier", "myLocations")
                    ContextCompat.startActivity(holder.context, intent, null)
                } else {
                    val intent = Intent(holder.context, MyLocationsActivity::class.java)
                    ContextCompat.startActivity(holder.context, intent, null)
                }
            }

            "viewBadge" -> box.setOnClickListener {
                //Broadcast that the assessment feature was selected
                val intent = Intent("feature-click")
                intent.putExtra("feature", "assessment")
                // The broadcast stays inside the app's process and reaches only receivers
                // registered for the feature-click action.
                LocalBroadcastManager.getInstance(holder.context).sendBroadcast(intent)
            }

            "notifications" -> {

            }

            "tutorials" -> {

            }
        }
    }

    override fun getItemCount() = myDataset.size
}
