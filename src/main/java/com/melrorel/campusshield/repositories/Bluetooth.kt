/*
 * Describes one row of bluetooth_table per button, keyed by macAddress, so a second insert with
 * the same address fails under BluetoothDao's plain @Insert. registrationDateMillis defaults to
 * when the object is built, not when it is stored.
 */
package com.melrorel.campusshield.repositories

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bluetooth_table")
class Bluetooth(
    @ColumnInfo val uuid: String,
    @ColumnInfo val publicKey: String,
    @PrimaryKey @NonNull val macAddress: String,
    @ColumnInfo val name: String,
    @ColumnInfo val nickname: String,
    @ColumnInfo val registrationDateMillis: Long = System.currentTimeMillis(),
    @ColumnInfo val batteryLife: Int,
    @ColumnInfo val connectionState: Int,
    @ColumnInfo val batteryVoltage: Float?,
    @ColumnInfo val sdk: Int
)
