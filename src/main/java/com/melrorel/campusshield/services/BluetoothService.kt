/*
 * Runs as an Android foreground service that keeps Flic 1 and Flic 2 bluetooth buttons connected
 * and turns their events into app actions. On creation it reconnects the Flic 1 manager's known
 * buttons, posts an ongoing notification, and forgets any paired button of either SDK whose
 * address is not in the local Room database. startScanner pairs new buttons, and
 * saveBluetoothButton stores them locally and links them on the server. Per-button listeners then
 * check buttons in with the server, launch panic on a double click, and react to a hold. Status
 * changes reach other components as local broadcasts, and battery and connection values are
 * reduced to small codes by the normalize functions first.
 */
package com.melrorel.campusshield.services

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melrorel.campusshield.App
import com.melrorel.campusshield.MainActivity
import com.melrorel.campusshield.PRIMARY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.PRIORITY_NOTIFICATION_CHANNEL_ID
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.bluetooth.BpbMain
import com.melrorel.campusshield.helpers.isPermissionGranted
import com.melrorel.campusshield.models.BluetoothButton
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.Bluetooth
import com.melrorel.campusshield.repositories.BluetoothRepository

import io.flic.flic2libandroid.BatteryLevel
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2ButtonListener
import io.flic.flic2libandroid.Flic2Manager
import io.flic.flic2libandroid.Flic2ScanCallback
import io.flic.poiclib.FlicButton
import io.flic.poiclib.FlicButtonAdapter
import io.flic.poiclib.FlicManager
import io.flic.poiclib.FlicScanWizard

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class BluetoothService : Service() {

    /**
     * The API client is created once per service object, and the save and check-in methods share
     * it from their coroutines.
     */
    val apiService = MelroRelApiService.getMelroRelApi()

    companion object {

        // Built with the plain constructor rather than by the system, so getInstance always
        // returns this one object, not whichever BluetoothService the system started.
        @JvmField val instance = BluetoothService()
        fun getInstance():BluetoothService{
            return instance
        }


        private const val TAG:String = "Flic"
        // Used as the id of the foreground notification in onCreate.
        private var SERVICE_NOTIFICATION_ID = 123
    }


    /**
     * Returning null means the service cannot be bound and is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onCreate() {
        super.onCreate()
        Timber.tag("BluetoothService")

        val manager = FlicManager.getManager()

        // Connect existing known buttons
        for (button in manager.knownButtons) {
            // Each button already known to the Flic 1 manager is connected and given this
            // service's listener before its mode is set.
            button.connect()
            setupEventListenerForButton(button)
            button.mode = 2

        }

        val intent = Intent(this, MainActivity::class.java)
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for
        // MainActivity, so tapping the notification uses this newest intent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val notification = NotificationCompat.Builder(this, PRIMARY_NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.bpb_title))
            .setContentText(getString(R.string.bpb_click_button_twice))
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true).build()

        // Posting the notification through startForeground makes the service a foreground service,
        // which keeps it running while buttons stay connected.
        startForeground(SERVICE_NOTIFICATION_ID, notification)

        // remove any buttons that arent in our room db from the service and flic.
        GlobalScope.launch {
            // The database is opened inside the coroutine because the lookups below suspend and
            // must stay off the main thread.
            val db = AppRoomDatabase.getDatabase(this@BluetoothService, this)
            val btRepo = BluetoothRepository(db.bluetoothDao())

            // sdk 1
            FlicManager.getManager().knownButtons.forEach {
                // A null lookup means the address was never saved, so the button is forgotten by
                // the Flic 1 manager. For example, a button paired by the SDK but never inserted
                // into the repository is dropped here.
                if (btRepo.getBluetoothButtonByMacAddress(it.bdAddr) == null) {
                    FlicManager.getManager().forgetButton(it)
                }
            }
            //sdk 2
            Flic2Manager.getInstance().buttons.forEach(){
                // The same pruning is done for Flic 2 buttons, so after this coroutine both SDKs
                // hold only buttons found in the local database.
                if (btRepo.getBluetoothButtonByMacAddress(it.bdAddr) == null) {
                    Flic2Manager.getInstance().forgetButton(it)
                }
            }
        }

    }

    /**
     * Scans for new Flic 1 and Flic 2 buttons and saves them once paired.
     */

    fun startScanner(){

        // FLIC 1 SCANNER
        val manager = FlicManager.getManager()
        // The Flic 1 wizard and the Flic 2 scan are both started here and run at the same time;
        // stopScanner cancels both.
        manager.scanWizard.start(object : FlicScanWizard.Callback() {
            override fun onDiscovered(wizard: FlicScanWizard?, bdAddr: String?, rssi: Int, isPrivateMode: Boolean, revision: Int) {
                Timber.i("onDiscovered: " + if (isPrivateMode) "Found private button. Hold down for 7 seconds." else "Found Flic, now connecting...")
            }

            override fun onCompleted(wizard: FlicScanWizard?, newButton: FlicButton?) {
                // The listener is attached before saving, so events from the new button are
                // handled even while the database insert is still running.
                setupEventListenerForButton(newButton!!)
                saveBluetoothButton(newButton, null)
            }

            override fun onBLEConnected(wizard: FlicScanWizard?, bdAddr: String?) {
            }


            override fun onFailed(wizard: FlicScanWizard?, errorCode: Int) {
            }
        })

        //FLIC 2 SCANNER

        Flic2Manager.getInstance().startScan(object : Flic2ScanCallback {

            override fun onDiscoveredAlreadyPairedButton(button: Flic2Button) {
                Timber.d("flic2 - Found an already paired button. Try another button.")
            }

            override fun onDiscovered(bdAddr: String) {
                Timber.d("flic2 - Found Flic2, now connecting...")
            }

            override fun onConnected() {
                Timber.d("flic2 - Connected. Now pairing...")
            }

            // Only a result of 0 is treated as success; for any other result the button is neither
            // listened to nor saved.
            override fun onComplete(result: Int, subCode: Int, button: Flic2Button) {
                if (result == 0) {
                    Timber.d("flic2 - Success!")

                    setupEventListenerForFlic2(button)
                    saveBluetoothButton(null,button)
                }
            }
        })
    }

    /**
     * Saves a newly paired button locally and links it on the server.
     */

    fun saveBluetoothButton(button: FlicButton?, flic2Button: Flic2Button?){


        // Stays null when both arguments are null, in which case nothing is saved or sent. If both
        // are given, the Flic 2 record built second replaces the Flic 1 one.
        var btButton:Bluetooth? = null

        // FLIC1
        if(button != null) {
            // A Flic 1 button gets the default nickname "My Button", and its battery level is
            // stored as reported, or 0 when the SDK gives null.
            btButton = Bluetooth(
                button.buttonUuid,
                "",
                button.bdAddr,
                button.name,
                "My Button",
                System.currentTimeMillis(),
                button.batteryLevel ?: 0,
                normalizeFlic1ConnectionState(button.connectionState),
                null,
                1
            )
        }
        // FLIC2
        if(flic2Button != null){

             // A Flic 2 button's battery is stored as the bucket from normalizeBatteryLife, and
             // its connection state as the code from normalizeFlic2ConnectionState.
             btButton = Bluetooth(
                flic2Button.uuid,
                "",
                flic2Button.bdAddr,
                flic2Button.serialNumber,
                flic2Button.name,
                System.currentTimeMillis(),
                 normalizeBatteryLife(flic2Button.lastKnownBatteryLevel.estimatedPercentage),
                 normalizeFlic2ConnectionState(flic2Button.connectionState),
                 flic2Button.lastKnownBatteryLevel.voltage,
                sdk = 2
            )
        }
        // The local insert and the server link run in two separate coroutines, so neither waits
        // for the other and their order is not fixed.
        if (btButton != null) {
            GlobalScope.launch {
                Timber.d("inserting flic-------")
                Timber.d(btButton.toString())

                val db = AppRoomDatabase.getDatabase(this@BluetoothService, this)
                val btRepo = BluetoothRepository(db.bluetoothDao())
                btRepo.insert(btButton)

                // The default nickname "My Button" is broadcast as a null name, so listeners get a
                // name only when it differs from that default.
                broadcastBluetoothDiscovery(btButton.macAddress, if (btButton.nickname != "My Button") btButton.nickname else null)
            }


                /**
                 * Update the server with the latest bluetooth button
                 */
                val btnUpsert = BluetoothButton(
                    btButton.uuid,
                    "",
                    btButton.macAddress,
                    btButton.name,
                    btButton.nickname,
                    btButton.batteryLife,
                    System.currentTimeMillis().toDouble(),
                    btButton.connectionState,
                    btButton.batteryVoltage,
                    btButton.sdk
                )

                // safeApiCall receives the error text to use if linking fails, so a failed request
                // does not stop the service.
                GlobalScope.launch {
                    ApiResultHandler().safeApiCall({ apiService.linkBluetoothButtonAsync(btnUpsert).await() }, "Error linking bluetooth button")
            }
        }
    }

    fun setupEventListenerForButton(button: FlicButton) {

        // The adapter only overrides the callbacks used here; every other Flic 1 event keeps the
        // adapter's default behaviour.
        val listener = object : FlicButtonAdapter() {
            override fun onConnect(button: FlicButton) {
                Timber.i("onConnect: " + button.bdAddr)
                // Every connect also reports the button to the server, but checkIn sends nothing
                // for buttons missing from the local database.
                checkIn(button, null)
            }

            override fun onReady(button: FlicButton) {
                Timber.i("onReady: " + button.bdAddr)
                broadcastBluetoothStatusChange(button, null)
            }

            override fun onDisconnect(button: FlicButton, flicError: Int, willReconnect: Boolean) {
                Timber.i("onDisconnect: " + button.bdAddr + ", error: " + flicError + ", willReconnect: " + willReconnect)
                broadcastBluetoothStatusChange(button, null)
            }

            override fun onConnectionFailed(button: FlicButton, status: Int) {
                Timber.e("onConnectionFailed " + button.bdAddr + ", status " + status)
            }

            override fun onButtonUpOrDown(button: FlicButton, wasQueued: Boolean, timeDiff: Int, isUp: Boolean, isDown: Boolean) {
                Timber.i("Button " + button.bdAddr + " was " + if (isDown) "pressed" else "released")
            }

            override fun onButtonSingleOrDoubleClickOrHold(button: FlicButton?, wasQueued: Boolean, timeDiff: Int, isSingleClick: Boolean, isDoubleClick: Boolean, isHold: Boolean) {
                super.onButtonSingleOrDoubleClickOrHold(button, wasQueued, timeDiff, isSingleClick, isDoubleClick, isHold)
                // A queued event with timeDiff above 2 is dropped, so old presses do not trigger
                // panic after a reconnect. For example, timeDiff 3 returns early, while timeDiff 2
                // is still handled.
                Timber.i("Button " + button?.bdAddr + " was clicked, double clicked or held. wasQueued ? " + wasQueued + " with time diff = " + timeDiff)

                // If this button event is queued and more than 2 seconds old, ignore it.
                if (wasQueued && timeDiff > 2) {
                    return
                }
                // Only one branch runs per event, so a double click never also counts as a single
                // click or a hold.
                if (isDoubleClick) {
                    // In tutorial mode panic is not launched, but the double-click broadcast is
                    // still sent so screens can react to the practice press.
                    if(!App.applicationContext().isBluetoothTutorialMode){
                        App.applicationContext().launchPanic()
                    }
                    broadcastBluetoothDoubleClick()
                } else if (isSingleClick && button != null) {
                    // Handle single click
                    checkIn(button, null)
                    broadcastBluetoothStatusChange(button, null)

                } else if (isHold) {
                    // Handle hold
                    evaluatePressAndHold()
                }
            }
        }

        button.setEventListener(listener)
    }


    fun setupEventListenerForFlic2(button: Flic2Button){

        // Mirrors the Flic 1 listener, but also reports battery updates as status changes.
        val flic2ButtonListener = object : Flic2ButtonListener() {
            override fun onAllQueuedButtonEventsProcessed(button: Flic2Button?) {
                super.onAllQueuedButtonEventsProcessed(button)

            }

            override fun onBatteryLevelUpdated(button: Flic2Button?, batteryLevel: BatteryLevel?) {
                super.onBatteryLevelUpdated(button, batteryLevel)
                broadcastBluetoothStatusChange(null, button)
            }

            override fun onButtonSingleOrDoubleClickOrHold(button: Flic2Button?, wasQueued: Boolean, lastQueued:Boolean, timestamp: Long, isSingleClick: Boolean, isDoubleClick: Boolean, isHold: Boolean) {
                super.onButtonSingleOrDoubleClickOrHold(button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick, isHold)
                Timber.d("flic2 - multiple events 1")

                if (wasQueued) {
                    // A queued event is skipped when it happened more than 2000 before the button
                    // became ready. For example, readyTimestamp 10000 and timestamp 7500 give
                    // 2500, so the event returns early.
                    if (button!!.readyTimestamp - timestamp > 2000) {
                        return
                    }
                }

                if (isDoubleClick) {
                    if(!App.applicationContext().isBluetoothTutorialMode){
                        App.applicationContext().launchPanic()
                    }
                    broadcastBluetoothDoubleClick()
                }else if (isSingleClick && button != null) {
                    // Handle single click
                    checkIn(null, button)
                    broadcastBluetoothStatusChange(null, button)

                } else if (isHold) {
                    // Handle hold
                    evaluatePressAndHold()
                }
            }

            override fun onConnect(button: Flic2Button?) {
                super.onConnect(button)
                Timber.i("onConnect: " + button?.bdAddr)
                // checkIn is only called for a non-null button, unlike onDisconnect and onReady,
                // which broadcast even when the button is null.
                if (button != null) {
                    checkIn(null, button)
                }
                Timber.d("flic2 - connect")



            }

            override fun onDisconnect(button: Flic2Button?) {
                super.onDisconnect(button)
                Timber.d("flic2 - disconnect")
                broadcastBluetoothStatusChange(null, button)
            }

            override fun onFailure(button: Flic2Button?, errorCode: Int, subCode: Int) {
                super.onFailure(button, errorCode, subCode)
                Timber.d("flic2 - ERROR - $errorCode, $subCode" )
            }

            override fun onNameUpdated(button: Flic2Button?, name: String?) {
                super.onNameUpdated(button, name)
                Timber.d("flic2 - name updated")
            }

            override fun onReady(button: Flic2Button?, timestamp: Long) {
                super.onReady(button, timestamp)
                Timber.d("flic2 - ready")
                broadcastBluetoothStatusChange(null, button)
            }

            override fun onUnpaired(button: Flic2Button?) {
                super.onUnpaired(button)
                Timber.d("flic2 - unpaired")
            }
        }

        button.addListener(flic2ButtonListener)
    }

    /**
     * Checks a saved button in with the server, sending its current battery and connection state.
     */

    fun checkIn( button: FlicButton?, flic2Button: Flic2Button?){
        Timber.d("Check in attempt")
        // The Flic 1 address is preferred. If neither button is given, macAddr is null and no
        // coroutine is launched.
        val macAddr:String? = button?.bdAddr ?: flic2Button?.bdAddr

        if(macAddr != null) {
            GlobalScope.launch {
                val db = AppRoomDatabase.getDatabase(this@BluetoothService, this)
                val bluetoothRepo = BluetoothRepository(db.bluetoothDao())

                // only buttons saved in the local database are checked in
                val bluetoothButton = bluetoothRepo.getBluetoothButtonByMacAddress(macAddr)
                if (bluetoothButton != null) {

                    // Build a fresh bluetooth button with the current state of the physical button.
                    var btnUpsert: BluetoothButton? = null
                    // Battery is normalized here for both SDKs, and the time field is sent as 0.0,
                    // whereas linking sends the current time.
                    if (button != null) {
                        btnUpsert = BluetoothButton(
                            button.buttonUuid,
                            "",
                            button.bdAddr,
                            button.name,
                            bluetoothButton.nickname,
                            normalizeBatteryLife(button.batteryLevel?:0),
                            0.0,
                            normalizeFlic1ConnectionState(button.connectionState),
                            null,
                            1
                        )
                    }
                    // Checked after the Flic 1 branch, so when both buttons are passed the Flic 2
                    // values are the ones sent.
                    if (flic2Button != null) {
                        btnUpsert = BluetoothButton(
                            flic2Button.uuid,
                            "",
                            flic2Button.bdAddr,
                            flic2Button.name,
                            bluetoothButton.nickname,
                            normalizeBatteryLife(flic2Button.lastKnownBatteryLevel.estimatedPercentage),
                            0.0,
                            normalizeFlic2ConnectionState(flic2Button.connectionState),
                            flic2Button.lastKnownBatteryLevel.voltage,
                            2
                        )
                    }

                    // The nickname comes from the stored record, so a nickname set in the app
                    // survives each check-in.
                    btnUpsert?.let {
                        // update the server with this bluetooth button
                        ApiResultHandler().safeApiCall({ apiService.bluetoothCheckInAsync(it).await() }, "Error checking in bluetooth button")
                    }

                }
            }
        }
    }

    private fun broadcastBluetoothStatusChange(button: FlicButton?, flic2Button: Flic2Button?){
        // With both arguments null the intent is sent with no extras; with both set, the Flic 2
        // address and sdk 2 overwrite the Flic 1 values.
        val intent = Intent("bluetooth-status-update")


        // sdk 1
        if(button != null) {
            intent.putExtra("macAddress", button.bdAddr)
            intent.putExtra("sdk", 1)
        }
        //sdk2
        if(flic2Button != null) {
            intent.putExtra("macAddress", flic2Button.bdAddr)
            intent.putExtra("sdk", 2)
        }

        // LocalBroadcastManager delivers only to receivers in this app process registered for the
        // same action string.
        LocalBroadcastManager.getInstance(App.applicationContext()).sendBroadcast(intent)
    }



    // Notifies listeners that a button was saved.
    private fun broadcastBluetoothDiscovery(macAddress:String, nickname: String?){
        val intent = Intent("bluetooth-button-discovered")
        // The name extra can be null, as chosen in saveBluetoothButton.
        intent.putExtra("name", nickname)
        intent.putExtra("macAddress", macAddress)
        LocalBroadcastManager.getInstance(App.applicationContext()).sendBroadcast(intent)
    }

    /**
     * Notifies listeners that a button was double clicked.
     */

    private fun broadcastBluetoothDoubleClick(){
        val intent = Intent("bluetooth-double-click")
        LocalBroadcastManager.getInstance(App.applicationContext()).sendBroadcast(intent)
    }




    /**
     * A long press was detected: show a notification, or ask for the location permission if it is missing.
     */

    private fun evaluatePressAndHold(){
        val context = App.applicationContext()
        // The permission result picks one of two notifications; both use id 8881, so a newer hold
        // replaces the previous notification instead of stacking.
        if (isPermissionGranted(App.applicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {

            val intent = Intent(context, BpbMain::class.java)
            // CLEAR_TOP makes an existing BpbMain activity come to the top instead of adding
            // another copy over it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            // build notification
            val bpbNotification =
                NotificationCompat.Builder(context, PRIMARY_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.bluetooth_connected_title))
                    .setContentText(context.getString(R.string.bluetooth_connected_body))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(context.getString(R.string.bluetooth_connected_body))
                    )
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(8881, bpbNotification.build())

        } else {
            // if permission is not on, then alert the user

            val settingsIntent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            )

            // NEW_TASK is needed because the settings screen is started from the application
            // context rather than from an activity.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent =
                PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_ONE_SHOT)

            // build notification
            val builder =
                NotificationCompat.Builder(context, PRIORITY_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.bluetooth_location_required_title))
                    .setContentText(context.getString(R.string.bluetooth_location_warning_body_alt))
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(context.getString(R.string.bluetooth_location_warning_body_alt))
                    )
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSound(
                        Uri.parse(
                            "android.resource://"
                                    + context.packageName
                                    + "/"
                                    + R.raw.alert
                        )
                    )


            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(8881, builder.build())
        }
    }

    /**
     * Stops both the Flic 1 and the Flic 2 scanner.
     */

    fun stopScanner(){
        val manager = FlicManager.getManager()
        // Cancelling the wizard and stopping the Flic 2 scan are independent calls, so each
        // scanner stops even if the other was not running.
        manager.scanWizard.cancel()

        Flic2Manager.getInstance().stopScan()
    }

    override fun onDestroy() {
        super.onDestroy()

        val manager = FlicManager.getManager()
        // Cancels any running Flic 1 scan wizard when the service is destroyed.
        manager.scanWizard.cancel()


    }

    /**
     * Maps a percentage to a bucket from 1 to 3; 0, negatives and values above 100 give 0. For
     * example, 45 gives 2 and 80 gives 3.
     */
    fun normalizeBatteryLife(batteryLife:Int) = when(batteryLife) {
        in 1..29 -> 1
        in 30..49 -> 2
        in 50..100 -> 3
        else -> 0
    }

    /**
     * Reverses SDK values 0 and 2 and keeps 1, so 0 becomes 2 and 2 becomes 0; any other value
     * gives 3.
     */
    fun normalizeFlic1ConnectionState(connectionState:Int) = when(connectionState) {
        0 -> 2
        1 -> 1
        2 -> 0
        else -> 3
    }

    /**
     * States 1 and 2 both become 1 and state 3 becomes 0; every other value, including 0, gives 3,
     * so this mapping never returns 2.
     */
    fun normalizeFlic2ConnectionState(connectionState:Int) = when(connectionState) {
        1, 2 -> 1
        3 -> 0
        else -> 3
    }

}
