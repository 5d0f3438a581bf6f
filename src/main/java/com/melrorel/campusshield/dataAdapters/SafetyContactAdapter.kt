package com.melrorel.campusshield.dataAdapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.BasicResponse
import com.melrorel.campusshield.models.RemoveEmergencyContactParams
import com.melrorel.campusshield.models.SafetyContact

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SafetyContactAdapter(val myDataset: MutableList<SafetyContact>, val apiService: MelroRelApiService?) : RecyclerView.Adapter<SafetyContactAdapter.MyViewHolder>() {

    lateinit var context: Context

    class MyViewHolder(val constraintLayout: ConstraintLayout): RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        /**
         * Shares the resource cell layout; the address label is hidden on each bind.
         */
        val cell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        return MyViewHolder(cell)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val curSafetyContact = myDataset[position]

        val addressLabel = holder.constraintLayout.findViewById<TextView>(R.id.addressLabel)
        addressLabel.visibility = View.GONE

        val cellLabel = holder.constraintLayout.findViewById<TextView>(R.id.cellLabel)
        cellLabel.text = curSafetyContact.contactFullName + " - "+ curSafetyContact.contactPhone

        val phoneIcon = holder.constraintLayout.findViewById<TextView>(R.id.cellIcon)
        // The icon cell shows a font glyph string, so its size is set as text size.
        phoneIcon.text = context.getString(R.string.fa_user)
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).textSize = 25f
    }

    //removes the contact on the server, then from the list
    fun deleteItem(position: Int) {
        val safetyContact = myDataset[position]

        // The request, removal and notify all run on a background thread.
        GlobalScope.launch {
            // Without an API service nothing is removed, locally or on the server.
            if (apiService == null) {
                return@launch
            }

            val apiHandler = ApiResultHandler()
            val basicResponse = apiHandler.safeApiCall(call = { apiService.removeEmergencyContactAsync (
                RemoveEmergencyContactParams(safetyContact.userId ?: 0, safetyContact.id ?: 0)).await()
            },
                errorMessage = "Error getting user lists")
                as BasicResponse?

            myDataset.removeAt(position)
            // The position captured at call time is removed whatever the call returns, so a delete
            // issued after another removal may target a shifted row.
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
