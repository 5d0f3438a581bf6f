/*
 * Passes each call straight to BluetoothDao. allBluetoothButtons runs a blocking query once at
 * construction, so later inserts, deletes or renames show up only in a newly built repository.
 */
package com.melrorel.campusshield.repositories

import androidx.annotation.WorkerThread

class BluetoothRepository(private val bluetoothDao: BluetoothDao) {
    val allBluetoothButtons: List<Bluetooth> = bluetoothDao.getAllBluetoothButtons()

    fun getBluetoothButtonByMacAddress(macAddress: String): Bluetooth? {
        return bluetoothDao.getBluetoothButton(macAddress)
    }

    @WorkerThread
    suspend fun insert(bluetooth: Bluetooth) {
        bluetoothDao.insert(bluetooth)
    }

    @WorkerThread
    fun delete(uuid: String) {
        bluetoothDao.deleteBluetooth(uuid)
    }

    fun updateNickname(nickname: String, macAddress: String) {
        bluetoothDao.updateNicknameByMacAddress(nickname, macAddress)
    }
}
