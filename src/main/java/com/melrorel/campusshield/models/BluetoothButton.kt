package com.melrorel.campusshield.models

import com.squareup.moshi.JsonClass

/**
 * Moshi codegen expects a generated adapter for this class; every field but batteryVoltage must be
 * present and non-null in JSON.
 */
@JsonClass(generateAdapter = true)
data class BluetoothButton(
    val uuid: String,                // UUID identifier
    val publicKey: String,           // public key of the button
    val macAddress: String,          // mac address of device
    val name:String,                 // name of button
    val nickname: String,            // nickname of button
    var batteryLife: Int,            // battery life
    val registrationDateMillis : Double,  // milliseconds of button registration
    var connectionState : Int,        // current connection state
    var batteryVoltage: Float?,      // The precise voltage of the battery
    var sdk: Int                     // sdk used in controlling the button
)
