/*
 * Lets the user name a newly found button. The field is prefilled from the "name" extra, and the
 * "macAddress" extra keys every lookup. Done saves the typed nickname to the local database, reads
 * the live button from the Flic SDK that the stored record names, and sends the result to the API.
 * The save runs in a background coroutine while BpbSuccessTest opens at once, so the save may
 * still be running when that screen appears.
 */
package com.melrorel.campusshield.bluetooth

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melrorel.campusshield.R
import com.melrorel.campusshield.api.ApiResultHandler
import com.melrorel.campusshield.api.MelroRelApiService
import com.melrorel.campusshield.helpers.Base
import com.melrorel.campusshield.models.BluetoothButton
import com.melrorel.campusshield.repositories.AppRoomDatabase
import com.melrorel.campusshield.repositories.BluetoothRepository
import com.melrorel.campusshield.services.BluetoothService
import com.squareup.picasso.Picasso
import io.flic.flic2libandroid.Flic2Manager
import io.flic.poiclib.FlicManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BpbName : Base() {
    /**
     * Set only from the launching intent. When it is absent, the save does nothing but still moves
     * on to the next screen.
     */
    var macAddress: String? = null
    private var name: String? = null
    val apiService = MelroRelApiService.getMelroRelApi()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bpb_name)

        val extras = intent.extras
        if (extras != null) {
            macAddress = extras.getString("macAddress")
            name = extras.getString("name")
        }

        if (name != null) {
            findViewById<EditText>(R.id.buttonName).setText(name)
        }

        findViewById<ConstraintLayout>(R.id.headerBpb).setBackgroundColor(Color.parseColor(primaryColor))
        findViewById<Button>(R.id.doneButton).setBackgroundColor(Color.parseColor(primaryColor))
        findViewById<Button>(R.id.doneButton).setTextColor(Color.WHITE)
        // backgroundTintList exists only from API 21, so older devices keep the field's default
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<EditText>(R.id.buttonName).backgroundTintList = ColorStateList.valueOf(Color.parseColor(primaryColor))
        }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            // An empty field is ignored, but a name of only spaces is not empty and is saved.
            if (findViewById<EditText>(R.id.buttonName).text.toString() == "") {
                return@setOnClickListener
            }

            saveButtonName(findViewById<EditText>(R.id.buttonName).text.toString())
        }

        if (!headerUrl.isNullOrBlank()) {
            Picasso.get().load(headerUrl).into(findViewById<ImageView>(R.id.headerLogo))
        }
    }

    /**
     * Back is swallowed, so the user leaves this screen only through Done.
     */
    override fun onBackPressed() {}

    private fun saveButtonName(nickname: String) {
        // Inside launch, this is the CoroutineScope, so the activity is captured here for use as
        // the database context.
        val self = this

        GlobalScope.launch {
            val db = AppRoomDatabase.getDatabase(self, this)
            val repository =
                BluetoothRepository(db.bluetoothDao())
            if (macAddress == null) {
                return@launch
            }
            val existingButton = macAddress?.let { repository.getBluetoothButtonByMacAddress(it) }
            // The nickname write is issued before the existence check below, so it runs even when
            // no stored row is found.
            macAddress?.let { repository.updateNickname(nickname, it) }

            var buttonToApi: BluetoothButton? = null

            // With no stored row there is no sdk number to choose a manager with, so nothing is
            // sent to the API.
            if (existingButton == null) {
                Log.e("FLIC", "CRITICAL -- timing issue with pairing")

                return@launch
            }

            // The stored sdk value picks the Flic library: 1 reads from FlicManager and 2 from
            // Flic2Manager. Any other value leaves buttonToApi null and skips the API call.
            if (existingButton.sdk == 1) {
                val manager = FlicManager.getManager()
                val button = manager.getButtonByBdAddr(macAddress!!)
                // A missing battery level counts as 0 before normalising, and a missing uuid or
                // name becomes an empty string.
                buttonToApi = BluetoothButton(button.buttonUuid ?: "", "",
                    button.bdAddr, button.name ?: "",
                    nickname, BluetoothService.instance.normalizeBatteryLife(button.batteryLevel ?: 0),
                    0.0, BluetoothService.instance.normalizeFlic1ConnectionState(button.connectionState), null, 1)
            } else if (existingButton.sdk == 2) {
                val manager = Flic2Manager.getInstance()
                val button = manager.getButtonByBdAddr(macAddress!!)
                buttonToApi = BluetoothButton(button.uuid ?: "", "",
                    button.bdAddr, button.name ?: "",
                    nickname, BluetoothService.instance.normalizeBatteryLife(button.lastKnownBatteryLevel.estimatedPercentage),
                    0.0, BluetoothService.instance.normalizeFlic2ConnectionState(button.connectionState), null, 2)
                // Only the Flic 2 path also renames the button object held by the library.
                button.name = nickname
            }

            buttonToApi?.let {
                val resultHandler = ApiResultHandler()
                val safeResult = resultHandler.safeApiCall(
                        { apiService.updateBluetoothNicknameAsync(it).await() }, "Error updating bluetooth nickname"
                )
            }
        }

        // Runs right after the coroutine is launched, not after it ends, so the next screen opens
        // while the save is pending.
        val nextActivity = Intent(this, BpbSuccessTest::class.java)
        startActivity(nextActivity)
    }
}
