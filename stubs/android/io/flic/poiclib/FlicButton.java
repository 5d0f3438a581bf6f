/*
 * Stand-in for a Flic 1 button (io.flic.poiclib), a Bluetooth device absent here. Its uuid and
 * name are made from its address. Connection states, as BluetoothService reads them:
 * 0 disconnected, 1 connecting, 2 connected. A button asked to connect connects once it is in
 * range; clicks made while it is not connected are kept and handed on, queued, when it connects.
 */
package io.flic.poiclib;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FlicButton {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static class Press {
        final long time = SystemClock.elapsedRealtime();
        final boolean isSingleClick;
        final boolean isDoubleClick;
        final boolean isHold;

        Press(boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
            this.isSingleClick = isSingleClick;
            this.isDoubleClick = isDoubleClick;
            this.isHold = isHold;
        }
    }

    private final FlicManager manager;
    private final String bdAddr;
    private final String buttonUuid;
    private volatile int connectionState = DISCONNECTED;
    private volatile boolean wantsConnection;
    private volatile FlicButtonAdapter listener;
    private final List<Press> queued = new ArrayList<>();
    private int mode;

    FlicButton(FlicManager manager, String bdAddr) {
        this.manager = manager;
        this.bdAddr = bdAddr;
        this.buttonUuid = UUID.nameUUIDFromBytes(bdAddr.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public void connect() {
        wantsConnection = true;
        if (connectionState == DISCONNECTED) {
            connectionState = CONNECTING;
        }
        manager.sync();
    }

    public void setEventListener(FlicButtonAdapter listener) {
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getButtonUuid() {
        return buttonUuid;
    }

    public String getName() {
        return "Flic " + bdAddr;
    }

    /**
     * Always 100 in this stub, where the real library gives the battery level the button itself
     * reports.
     */
    public Integer getBatteryLevel() {
        return 100;
    }

    public int getConnectionState() {
        return connectionState;
    }

    void paired() {
        wantsConnection = true;
        connectionState = CONNECTED;
    }

    void forget() {
        wantsConnection = false;
        connectionState = DISCONNECTED;
    }

    void press(final boolean isSingleClick, final boolean isDoubleClick, final boolean isHold) {
        final Press press = new Press(isSingleClick, isDoubleClick, isHold);
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionState == CONNECTED) {
                    deliver(press, false);
                } else {
                    queued.add(press);
                }
            }
        });
    }

    // Runs on the main looper: connects or disconnects as the range and the app ask.
    void sync() {
        boolean near = FlicManager.isInRange(bdAddr);
        FlicButtonAdapter current = listener;
        if (wantsConnection && near && connectionState != CONNECTED) {
            connectionState = CONNECTED;
            if (current != null) {
                current.onConnect(this);
                current.onReady(this);
            }
            List<Press> presses = new ArrayList<>(queued);
            queued.clear();
            for (Press press : presses) {
                deliver(press, true);
            }
        } else if (!near && connectionState == CONNECTED) {
            connectionState = wantsConnection ? CONNECTING : DISCONNECTED;
            if (current != null) {
                current.onDisconnect(this, 0, wantsConnection);
            }
        }
    }

    private void deliver(Press press, boolean wasQueued) {
        FlicButtonAdapter current = listener;
        if (current != null) {
            int timeDiff = wasQueued ? (int) ((SystemClock.elapsedRealtime() - press.time) / 1000) : 0;
            // Only this click-or-hold callback is ever made here; the real library also calls
            // onButtonUpOrDown for each press and release, which this stub never does.
            current.onButtonSingleOrDoubleClickOrHold(this, wasQueued, timeDiff, press.isSingleClick, press.isDoubleClick, press.isHold);
        }
    }
}
