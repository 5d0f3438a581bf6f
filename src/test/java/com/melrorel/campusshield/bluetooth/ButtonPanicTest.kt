/*
 * Drives a paired Flic 2 button through the ButtonCase helpers and checks what each gesture or
 * Bluetooth change makes the app do. Each test starts from pairedButton, which leaves
 * BluetoothService running. It then clicks, holds or moves the button through Flic2Manager's test
 * calls. The outcome is read from started intents, posted notifications or the backend's request
 * log.
 */
package com.melrorel.campusshield.bluetooth

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.melrorel.campusshield.R
import com.melrorel.campusshield.features.EmergencyActivity
import com.melrorel.campusshield.firebase.MyFirebaseMessagingService
import com.melrorel.campusshield.services.BluetoothService
import com.melrorel.campusshield.services.PanicService
import io.flic.flic2libandroid.Flic2Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A paired button at work, with BluetoothService running. */
class ButtonPanicTest : ButtonCase() {

    /**
     * Returns the notification the app posted under this id, or null when none is posted.
     */
    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Gives null while the notification is missing, so a wait on the title keeps polling instead
     * of throwing.
     */
    private fun title(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun aDoubleClickRaisesAPanic() {
        pairedButton(user(), "Backpack")
        inForeground(true)
        // With the app's process listed as foreground, a double click opens EmergencyActivity.
        // getIntExtra defaults to 0, so a missing panicType fails the check.
        Flic2Manager.doubleClick(FLIC2)
        assertEquals(1, awaitStarted(EmergencyActivity::class.java).getIntExtra("panicType", 0))

        // With no foreground process listed, the same double click starts PanicService instead of
        // a screen, with the same panicType.
        inForeground(false)
        Flic2Manager.doubleClick(FLIC2)
        assertEquals(1, awaitService(PanicService::class.java).getIntExtra("panicType", 0))
    }

    @Test
    fun aClickAReconnectOrAReportPushChecksTheButtonIn() {
        val user = user()
        pairedButton(user, "Keys")
        val list = open(BpbMain::class.java, Intent(app, BpbMain::class.java))
        val rows = list.findViewById<RecyclerView>(R.id.bluetoothButtonRecycler)
        fun batteryShown(): Boolean {
            val row = rows.findViewHolderForAdapterPosition(0)?.itemView ?: return false
            return row.findViewById<View>(R.id.cellIconRight).visibility == View.VISIBLE
        }
        // Check-ins are counted only once row 0 shows its battery icon, so those made while
        // connecting fall into the baseline and each step below must add exactly one.
        until { batteryShown() }
        val checkIns = requests(user, "/bluetoothbutton/checkin")

        Flic2Manager.singleClick(FLIC2)
        until { requests(user, "/bluetoothbutton/checkin") == checkIns + 1 }
        // Going out of range hides the battery icon. Coming back both shows it again and makes the
        // second check-in.
        Flic2Manager.takeOutOfRange(FLIC2)
        until { !batteryShown() }
        Flic2Manager.putInRange(FLIC2)
        until { batteryShown() && requests(user, "/bluetoothbutton/checkin") == checkIns + 2 }

        // The messaging service is run directly and handed a push whose data type is
        // bluetoothReport, which makes the third check-in.
        runService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("app").setData(mapOf("type" to "bluetoothReport")).build())
        until { requests(user, "/bluetoothbutton/checkin") == checkIns + 3 }
    }

    @Test
    fun holdingTheButtonNotifiesOrAsksForLocation() {
        pairedButton(user(), "Keys")
        // A hold posts notification 8881. While location is granted, its title is the connected
        // one.
        Flic2Manager.hold(FLIC2)
        until { title(8881) == app.getString(R.string.bluetooth_connected_title) }

        // After the permission is taken away, the next hold reuses id 8881 with the
        // location-required title.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Flic2Manager.hold(FLIC2)
        until { title(8881) == app.getString(R.string.bluetooth_location_required_title) }
    }

    @Test
    fun bluetoothOffStopsTheServiceAndWarns() {
        pairedButton(user(), "Keys")
        fun bluetooth(state: Int) {
            // Both the adapter's state and the ACTION_STATE_CHANGED broadcast are set, so code
            // reading either one sees the same state.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        bluetooth(BluetoothAdapter.STATE_OFF)
        // Bluetooth off stops the service and posts warning 7771.
        awaitStopped(BluetoothService::class.java)
        assertEquals(app.getString(R.string.warning_bluetooth_disabled_title), title(7771))

        bluetooth(BluetoothAdapter.STATE_ON)
        // Turning Bluetooth back on starts the service again and removes warning 7771.
        awaitService(BluetoothService::class.java)
        assertNull(notification(7771))
    }
}
