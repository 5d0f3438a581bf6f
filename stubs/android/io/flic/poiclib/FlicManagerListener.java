/*
 * Stand-in for the Flic 1 library's manager listener (io.flic.poiclib): the callbacks App sets on
 * FlicManager. Only onBluetoothStateChange is called by the stand-in, on Bluetooth state broadcasts.
 */
package io.flic.poiclib;

public interface FlicManagerListener {

    boolean onStartScanFailed();

    void onBdAddrRangeSyncFailed();

    void onBluetoothStateChange(int bluetoothState);

    void onFoundUnknownButton(String bdAddr, boolean privateMode);

    void onDiscover(String bdAddr, int rssi, boolean privateMode, int revision);
}
