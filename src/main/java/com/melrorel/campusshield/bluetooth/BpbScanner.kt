/*
 * Runs a button scan with a ten-second limit. When Bluetooth is on, it starts the BluetoothService
 * scanner and a timer. A local broadcast named "bluetooth-button-discovered" marks success, stops
 * the scanner and passes the button's "macAddress" and "name" on to BpbName. If the timer ends
 * first, or Bluetooth is off at start, the scanner is stopped, the service is toggled off and
 * BpbError opens. The receiver listens only between onResume and onPause, and hasFoundButton is
 * the flag the timer checks to tell the two outcomes apart.
 */
package com.melrorel.campusshield.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melrorel.campusshield.App
import com.melrorel.campusshield.R
import com.melrorel.campusshield.accessories.SpinnerFragment
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.helpers.getOffsetGrey
import com.melrorel.campusshield.services.BluetoothService
import com.squareup.picasso.Picasso
import io.flic.poiclib.FlicManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class BpbScanner : Base() {
    private var hasFoundButton = false
    private var scanTimer: Job? = null

    /**
     * Handles a discovery broadcast. Each broadcast received starts another BpbName screen.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Set first, so that when the timer fires it sees a button was found and does not open
            // the error screen.
            hasFoundButton = true

            BluetoothService.instance.stopScanner()

            // Get extra data included in the Intent
            val macAddress = intent.getStringExtra("macAddress")
            val name = intent.getStringExtra("name")
            val nextActivity = Intent(context, BpbName::class.java)
            nextActivity.putExtra("macAddress", macAddress)
            nextActivity.putExtra("name", name)
            startActivity(nextActivity)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bpb_scanner)

        findViewById<ConstraintLayout>(R.id.headerBpb).setBackgroundColor(Color.parseColor(primaryColor))
        findViewById<ConstraintLayout>(R.id.scannerBackground).setBackgroundColor(Color.parseColor(primaryColor).getOffsetGrey())

        // The spinner fragment replaces whatever is in the loadingWheel container while the scan
        // runs.
        val fragment = SpinnerFragment.newInstance(primaryColor, "#99FFFFFF")
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.loadingWheel, fragment)
        fragmentTransaction.commit()

        if (!headerUrl.isNullOrBlank()) {
            Picasso.get().load(headerUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }

        val manager = FlicManager.getManager()

        // Only STATE_OFF counts as off. Other adapter states, such as turning on, go on to scan.
        if (manager.getBluetoothState() == BluetoothAdapter.STATE_OFF) {
            BluetoothService.instance.stopScanner()
            App.applicationContext().toggleOffBluetoothService()

            val nextActivity = Intent(this, BpbError::class.java)
            // Only this path sets bluetoothInactive; the timeout path opens BpbError without it.
            nextActivity.putExtra("bluetoothInactive", true)
            startActivity(nextActivity)

            // Returning here means no scan timer is started.
            return
        } else {
            App.applicationContext().toggleOnBluetoothService()
            BluetoothService.instance.startScanner()

            startScanTimer()
        }
    }

    /**
     * Back is ignored, so the scan can end only by discovery or timeout.
     */
    override fun onBackPressed() { }

    override public fun onResume() {
        Timber.d("emergency activity onResume")
        super.onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("bluetooth-button-discovered")
        )
    }

    override public fun onPause() {
        Timber.d("emergency activity onPause")
        super.onPause()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private fun startScanTimer() {
        scanTimer = GlobalScope.launch {
            // 10000 ms, so the scan gets ten seconds before it counts as failed.
            delay(10000)

            if (!hasFoundButton) {
                BluetoothService.instance.stopScanner()
                App.applicationContext().toggleOffBluetoothService()

                // this@BpbScanner is needed because this inside launch is the coroutine scope.
                val nextActivity = Intent(this@BpbScanner, BpbError::class.java)
                startActivity(nextActivity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // A recreated screen runs its own timer; this one's would time out a button found there.
        scanTimer?.cancel()
    }
}
