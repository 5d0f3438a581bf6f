/*
 * Shows the device's stored Flic buttons with live battery and connection details, and keeps those
 * details current while the screen is in front. onCreate wires the RecyclerView to a
 * BluetoothButtonAdapter that holds the same bluetoothButtons list, styles the header, attaches
 * swipe-to-delete and then calls getButtons. getButtons reads the stored records on the IO
 * dispatcher, looks each one up in FlicManager or Flic2Manager by its sdk, and rebuilds the list
 * on the main thread. Between onResume and onPause, "bluetooth-status-update" broadcasts drive
 * updateButton, which edits the matching rows in place and notifies the adapter row by row.
 */
package com.melrorel.campusshield.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.dataAdapters.BluetoothButtonAdapter
import com.melrorel.campusshield.dataAdapters.SwipeToDeleteCallback
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.models.BluetoothButton
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.BluetoothRepository
import com.melrorel.campusshield.services.BluetoothService
import com.squareup.picasso.Picasso

import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Main BPB activity screen.
 *
 * This screen allows users to configure and manage their BPBs, or to get started with the BPBs.
 */

class BpbMain : Base() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Wraps the bluetoothButtons list itself, so rows change only when that list is edited and one
     * of the adapter's notify methods is called.
     */
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    private val apiService = MelroRelApiService.Factory.getMelroRelApi()

    /**
     * Handed by reference to the adapter in onCreate and not reassigned in this class, so the
     * clear and add calls here change what the adapter draws once it is notified.
     */
    var bluetoothButtons = mutableListOf<BluetoothButton>()

    /**
     * A missing "sdk" extra reads as 0. updateButton then enters neither SDK branch and writes
     * battery 0, connection 0 and a null voltage into every row with that MAC address.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val macAddress = intent.getStringExtra("macAddress")
            val sdk = intent.getIntExtra("sdk", 0)
            updateButton(macAddress, sdk)
        }
    }

    //brings up BPB menu activity for editing/configuing/registering BPBs
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpb_main)

        Timber.tag("BpbMain")

        viewManager = LinearLayoutManager(this)
        viewAdapter = BluetoothButtonAdapter(bluetoothButtons, apiService)

        findViewById<RecyclerView>(R.id.bluetoothButtonRecycler).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

            recyclerView = this
        }

        // Color.parseColor throws IllegalArgumentException if the string from getPrimaryColor is
        // not a colour it can parse, so onCreate would fail here.
        val primaryColor = Color.parseColor(getPrimaryColor())
        findViewById<ConstraintLayout>(R.id.zeroButtons).setBackgroundColor(primaryColor)
        findViewById<ConstraintLayout>(R.id.headerBpb).setBackgroundColor(primaryColor)
        findViewById<ConstraintLayout>(R.id.buttonRecyclerBackground).setBackgroundColor(
            getOffsetGrey(primaryColor))

        // Swipe-to-delete gets the same adapter, so a row it removes goes through the shared list
        // and the adapter rather than through getButtons.
        val swipeToDeleteCallback = SwipeToDeleteCallback(viewAdapter, this)
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        findViewById<Button>(R.id.buttonPairButtonPrimary).setTextColor(primaryColor)

        findViewById<Button>(R.id.buttonPairButtonPrimary).setOnClickListener {
            val intent = Intent(this, BpbTerms::class.java)
            startActivity(intent)
        }

        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // The header logo is replaced only when headerUrl holds non-blank text; otherwise the
        // layout's own image stays.
        if (headerUrl != null && !headerUrl!!.isBlank()) {
            Picasso.get().load(headerUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }

        // Runs after the adapter is attached, so the notifyDataSetChanged at the end of getButtons
        // reaches a RecyclerView that is already set up.
        getButtons()
    }

    /**
     * Rebuilds bluetoothButtons from the Room records. Called only from onCreate, so the list is
     * not rebuilt when the screen resumes.
     */
    private fun getButtons() {
        // The list is emptied before the coroutine starts. The adapter is told only after every
        // record has been handled.
        bluetoothButtons.clear()
        // The stored buttons are read off the main thread; the list and views change on it.
        GlobalScope.launch(Dispatchers.Main) {
            val buttons = withContext(Dispatchers.IO) {
                // The this here is the scope of withContext, so getDatabase receives the IO
                // coroutine scope along with the activity context.
                val dao = AppRoomDatabase.getDatabase(this@BpbMain, this).bluetoothDao()
                val bluetoothRepository = BluetoothRepository(dao)
                bluetoothRepository.allBluetoothButtons
            }
            val zeroButtonsLayout = findViewById<ConstraintLayout>(R.id.zeroButtons)
            // With no stored records the empty-state layout is shown and the method returns before
            // any notify call.
            if (buttons.size == 0) {
                zeroButtonsLayout.visibility = View.VISIBLE
                return@launch
            }
            else {
                zeroButtonsLayout.visibility = View.GONE
            }

            for(bluetooth in buttons) {
                // Each stored record is matched to a live button through the SDK it was registered
                // with. Records whose sdk is neither 1 nor 2, or whose button that SDK's manager no
                // longer knows, are skipped and never reach the list.
                if (bluetooth.sdk == 1) {
                    val button = FlicManager.getManager().getButtonByBdAddr(bluetooth.macAddress) ?: continue
                    // A null batteryLevel from the Flic 1 button is treated as 0 before it is
                    // normalised.
                    val batteryStatus = BluetoothService.getInstance()
                        .normalizeBatteryLife(button.batteryLevel ?: 0)
                    val connectionStatus = BluetoothService.getInstance()
                        .normalizeFlic1ConnectionState(button.connectionState)

                    Timber.d("Flic Button connection state: $connectionStatus")
                    Timber.d("Flic Battery status: $batteryStatus")

                    // Stored fields are copied across, and the normalised battery and connection
                    // values are added; registrationDateMillis becomes a Double, e.g. 1000L gives
                    // 1000.0.
                    bluetoothButtons.add(
                        BluetoothButton(
                            bluetooth.uuid,
                            "",
                            bluetooth.macAddress,
                            bluetooth.name,
                            bluetooth.nickname,
                            batteryStatus,
                            bluetooth.registrationDateMillis.toDouble(),
                            connectionStatus,
                            null,
                            bluetooth.sdk
                        )
                    )
                }
                // This is a separate if, not an else, but a record has one sdk value, so at most
                // one branch adds it.
                if (bluetooth.sdk == 2) {
                    val button = Flic2Manager.getInstance().getButtonByBdAddr(bluetooth.macAddress) ?: continue
                    // Flic 2 takes its battery figure from estimatedPercentage of
                    // lastKnownBatteryLevel instead of a nullable level.
                    val batteryStatus = BluetoothService.getInstance()
                        .normalizeBatteryLife(button.lastKnownBatteryLevel.estimatedPercentage)
                    val connectionStatus = BluetoothService.getInstance()
                        .normalizeFlic2ConnectionState(button.connectionState)

                    Timber.d("Flic Button connection state: $connectionStatus")
                    Timber.d("Flic Battery status: $batteryStatus")

                    bluetoothButtons.add(
                        BluetoothButton(
                            bluetooth.uuid,
                            "",
                            bluetooth.macAddress,
                            bluetooth.name,
                            bluetooth.nickname,
                            batteryStatus,
                            bluetooth.registrationDateMillis.toDouble(),
                            connectionStatus,
                            null,
                            bluetooth.sdk
                        )
                    )
                }
            }
            // The RecyclerView is updated once the whole list is built.
            viewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Reads fresh state for one button from the manager for its sdk, then copies it into every row
     * with the same MAC address and notifies each of those rows. If the manager does not know the
     * address, it returns early and no row changes.
     */
    private fun updateButton(macAddress: String, sdk: Int) {
        println("flic- UPDATE BUTTON, sdk: $sdk, macAddress: $macAddress")

        var batteryLife = 0
        // Only the Flic 2 branch sets a voltage, so after a Flic 1 update the row's batteryVoltage
        // is null.
        var batteryVoltage : Float? = null
        var connectionState = 0
        if (sdk == 1){
            val button = FlicManager.getManager().getButtonByBdAddr(macAddress)
            if (button == null) {
                return
            }
            batteryLife = BluetoothService.getInstance().normalizeBatteryLife(button.batteryLevel ?: 0)
            connectionState = BluetoothService.getInstance().normalizeFlic1ConnectionState(button.connectionState)
        }
        else if (sdk == 2) {
            val button = Flic2Manager.getInstance().getButtonByBdAddr(macAddress)
            if (button == null) {
                return
            }
            batteryLife = BluetoothService.getInstance().normalizeBatteryLife(button.lastKnownBatteryLevel.estimatedPercentage)
            batteryVoltage = button.lastKnownBatteryLevel.voltage
            connectionState = BluetoothService.getInstance().normalizeFlic2ConnectionState(button.connectionState)
        }

        println("flic- UPDATE BUTTON, batteryLife: $batteryLife, batteryVoltage: $batteryVoltage, connectionState: $connectionState")

        // Rows are matched by MAC address, not by uuid. Two rows with one address both get the
        // update, and each gets its own notifyItemChanged.
        for ((index, button) in bluetoothButtons.withIndex()) {
            if (button.macAddress == macAddress) {
                println("flic- MacAddress match")
                bluetoothButtons[index].connectionState = connectionState
                bluetoothButtons[index].batteryLife = batteryLife
                bluetoothButtons[index].batteryVoltage = batteryVoltage
                viewAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Status broadcasts are received only while the screen is resumed. Updates sent while it
        // is paused are missed, and onResume does not reload the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("bluetooth-status-update"))
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so the receiver is not registered twice after
        // the screen pauses and resumes again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }
}
