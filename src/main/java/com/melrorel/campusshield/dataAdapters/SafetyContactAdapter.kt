/*
 * Shows each safety contact as a row with their name, phone and a user icon, and deletes contacts
 * through the API service before dropping them from the list. The list passed in is mutated by
 * deleteItem, so the caller's reference sees the removals. The context is captured in
 * onCreateViewHolder for string lookup during binding.
 */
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
import com.melrorel.campusshield.models.RemoveEmergencyContactParams
import com.melrorel.campusshield.models.SafetyContact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SafetyContactAdapter(val myDataset: MutableList<SafetyContact>, val apiService: MelroRelApiService?) : RecyclerView.Adapter<SafetyContactAdapter.MyViewHolder>() {

    lateinit var context: Context

    class MyViewHolder(val constraintLayout: ConstraintLayout): RecyclerView.ViewHolder(constraintLayout)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val cell = inflater.inflate(R.layout.cell_with_icon, parent, false) as ConstraintLayout
        return MyViewHolder(cell)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val curSafetyContact = myDataset[position]

        val addressLabel = holder.constraintLayout.findViewById<TextView>(R.id.addressLabel)
        addressLabel.visibility = View.GONE

        val cellLabel = holder.constraintLayout.findViewById<TextView>(R.id.cellLabel)
        // The label joins the full name and phone with a dash.
        cellLabel.text = curSafetyContact.contactFullName + " - "+ curSafetyContact.contactPhone

        val phoneIcon = holder.constraintLayout.findViewById<TextView>(R.id.cellIcon)
        // The icon view shows the fa_user string at size 25, where the resource list hides the
        // same view.
        phoneIcon.text = context.getString(R.string.fa_user)
        holder.constraintLayout.findViewById<TextView>(R.id.cellIcon).textSize = 25f
    }

    //removes the contact on the server, then from the list
    fun deleteItem(position: Int) {
        // The contact object is read before launching, so the later indexOf finds its current
        // position even if rows above it were removed in the meantime.
        val safetyContact = myDataset[position]

        // Runs on the main dispatcher: the request suspends rather than blocks, and the removal and
        // notify happen on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Without an API service nothing is sent and the list is left unchanged.
            if (apiService == null) {
                return@launch
            }

            val apiHandler = ApiResultHandler()
            // Missing user or contact ids are sent as 0.
            val basicResponse = apiHandler.safeApiCall(call = { apiService.removeEmergencyContactAsync (
                RemoveEmergencyContactParams(safetyContact.userId ?: 0, safetyContact.id ?: 0)).await()
            },
                errorMessage = "Error getting user lists")

            // The contact is removed only once the server confirms, at the index it has by then; a
            // refused removal brings the swiped row back.
            val index = myDataset.indexOf(safetyContact)
            // A null response counts the same as success being false.
            if (basicResponse?.success != true) {
                notifyItemChanged(index)
                return@launch
            }
            // removeAt mutates the caller's list directly, and notifyItemRemoved lets the
            // RecyclerView animate only that row out.
            myDataset.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
