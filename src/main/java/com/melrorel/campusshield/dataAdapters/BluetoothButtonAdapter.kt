package com.melrorel.campusshield.dataAdapters

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.models.BluetoothButton
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.BluetoothRepository
import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

// TODO: This is too complicated because we're using the same component for both
// de-linking and viewing voltage. We eventually need to separate this into two components
class BluetoothButtonAdapter(private val myDataset: MutableList<BluetoothButton>,
                             private val apiService: MelroRelApiService?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class MyViewHolder(val cell: ConstraintLayout) : RecyclerView.ViewHolder(cell)

    /**
     * Set from the parent in onCreateViewHolder, so it stays null until the first cell is created;
     * deleteItem dereferences it with !! and throws if that has not happened.
     */
    private var mContext: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): MyViewHolder {
        // create a new view
        val cell = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_with_left_right_icon, parent, false) as ConstraintLayout

        // return a view holder
        mContext = parent.context
        return MyViewHolder(cell)
    }

    override fun getItemCount() = myDataset.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        val bluetoothButton = myDataset.get(position)

        // replace the contents of the view with that element
        if (holder is MyViewHolder) {
            // get this from position
            val cellLabel = holder.cell.findViewById<TextView>(R.id.cellLabel)
            cellLabel.text = bluetoothButton.nickname

            val batteryLifeIcon = holder.cell.findViewById<TextView>(R.id.cellIconRight)

            // we determine the battery icon from the battery life.
            val batteryIcon: String? = when (bluetoothButton.batteryLife) {
                1   -> mContext?.getString(R.string.fa_battery_quarter)
                2   -> mContext?.getString(R.string.fa_battery_half)
                3   -> mContext?.getString(R.string.fa_battery_full)
                else -> mContext?.getString(R.string.fa_battery_empty)
            }
            batteryLifeIcon.text = batteryIcon

            // Same view id as batteryLifeIcon, so this shows or hides the battery icon set above;
            // it is visible only when battery life is non-zero and connection state is 0.
            val cellIconRight = holder.cell.findViewById<TextView>(R.id.cellIconRight)

            // if btn has non-zero battery life and connection state is 0
            if (bluetoothButton.batteryLife != 0 && bluetoothButton.connectionState == 0) {
                cellIconRight.visibility = View.VISIBLE
            } else {
                cellIconRight.visibility = View.GONE
            }

            // Clicking does nothing when batteryVoltage is null.
            holder.cell.setOnClickListener {
                // alert dialog with voltage info when clicking cell
                bluetoothButton.batteryVoltage?.let { bv ->
                    // 2 decimal places
                    val voltage = String.format(Locale.US, "%.2f", bv)
                    val voltageStr = "${voltage.toDouble()}V"
                    AlertDialog.Builder(mContext)
                        .setMessage(mContext?.getString(R.string.voltage_info, voltageStr))
                        .setPositiveButton("ok") { _, _ -> }
                        .create().apply {
                            // The dialog can only be closed with the ok button.
                            setCancelable(false)
                            setCanceledOnTouchOutside(false)
                            show()
                        }
                }
            }
        }
    }

    fun deleteItem(position: Int) {
        val button = myDataset[position]
        // A null apiService ends the coroutine here, so the Room row, the Flic pairing and the
        // list entry are all left in place.
        GlobalScope.launch {
            // delete button on server
            if (apiService == null) return@launch
            apiService.run {
                val apiResultHandler = ApiResultHandler()
                val basicResponse = apiResultHandler.safeApiCall(
                    call = { deLinkBluetoothButtonAsync(button).await() },
                    errorMessage = "Error delinking button"
                )

                // check connection and inform if unable
                if (basicResponse == null) {
                    Log.e("Flic", "Unable to notify server of de-linked button")
                    // Leaves only the run block; the local deletion below still runs when the
                    // server call fails.
                    return@run
                }
                if (!basicResponse.success) {
                    Log.e("Flic", "Unable to notify server of de-linked button")
                }
            }

            val uuid = button.uuid
            // delete button from Room
            GlobalScope.launch {
                // Runs in its own coroutine, so the Room delete is not awaited before the list is
                // updated.
                val database = AppRoomDatabase.getDatabase(mContext!!, this)
                BluetoothRepository(database.bluetoothDao()).delete(uuid)
            }

            /*
                forget flic 1 or 2 button on phone. only do for flic 1 or 2 as this activity
                displays Bluetooth Buttons for other devices.
             */
            if (button.sdk == 1) {
                FlicManager.getManager().apply {
                    val flicButton = getButtonByBdAddr(button.macAddress)
                    forgetButton(flicButton)
                }
            } else if (button.sdk == 2) {
                Flic2Manager.getInstance().apply {
                    val flicButton = getButtonByBdAddr(button.macAddress)
                    forgetButton(flicButton)
                }
            }

            // update cell view, on the main thread and at the row's current index, as another
            // deletion may have removed a row above it meanwhile
            withContext(Dispatchers.Main) {
                val index = myDataset.indexOf(button)
                myDataset.removeAt(index)
                notifyItemRemoved(index)
            }

            // stop BluetoothService if no more buttons
            if (myDataset.size == 0) {
                App.applicationContext().toggleOffBluetoothService()
            }
        }
    }
}
