/*
 * Room queries for bluetooth_table: insert suspends, and the other calls block the caller.
 * Deletion matches uuid, which removes every row sharing it, while renaming and lookup match the
 * macAddress key.
 */
package com.melrorel.campusshield.repositories

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BluetoothDao {
    @Insert
    suspend fun insert(bluetooth: Bluetooth)

    @Query("DELETE FROM bluetooth_table WHERE uuid = :uuid")
    fun deleteBluetooth(uuid: String)

    @Query("UPDATE bluetooth_table SET nickname = :nickname WHERE macAddress = :macAddress")
    fun updateNicknameByMacAddress(nickname: String, macAddress: String)

    @Query("SELECT * FROM bluetooth_table ORDER BY nickname ASC")
    fun getAllBluetoothButtons(): List<Bluetooth>

    /**
     * Returns null when no row has that address.
     */
    @Query("SELECT * FROM bluetooth_table WHERE macAddress = :macAddress")
    fun getBluetoothButton(macAddress: String): Bluetooth?
}
