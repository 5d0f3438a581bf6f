/*
 * Stand-in for a Flic 2 button (io.flic.flic2libandroid), a Bluetooth device absent here. Its uuid
 * and serial number are made from its address; a new one has an empty name and a full battery.
 * Connection states, as BluetoothService reads them: 1 disconnected, 2 connecting, 3 connected and
 * ready. A button asked to connect connects once it is in range; presses made while it is not
 * ready are kept and handed on, queued, when it is.
 */
package io.flic.flic2libandroid;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flic2Button {

    private static final int DISCONNECTED = 1;
    private static final int CONNECTING = 2;
    private static final int READY = 3;

    private static class Press {
        final long timestamp = SystemClock.elapsedRealtime();
        final boolean isSingleClick;
        final boolean isDoubleClick;
        final boolean isHold;

        Press(boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
            this.isSingleClick = isSingleClick;
            this.isDoubleClick = isDoubleClick;
            this.isHold = isHold;
        }
    }

    private final Flic2Manager manager;
    private final String bdAddr;
    private final String uuid;
    private volatile String name;
    /**
     * Fixed at 100 percent and 3.0 volts and never refreshed, and this stub never calls
     * onBatteryLevelUpdated, unlike a real button, whose reading changes.
     */
    private final BatteryLevel batteryLevel = new BatteryLevel(100, 3.0f);
    private volatile int connectionState = DISCONNECTED;
    private volatile boolean wantsConnection;
    private volatile long readyTimestamp;
    private final List<Flic2ButtonListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Press> queued = new ArrayList<>();

    Flic2Button(Flic2Manager manager, String bdAddr, String name) {
        this.manager = manager;
        this.bdAddr = bdAddr;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(bdAddr.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public void connect() {
        wantsConnection = true;
        if (connectionState == DISCONNECTED) {
            connectionState = CONNECTING;
        }
        manager.sync();
    }

    public void addListener(Flic2ButtonListener listener) {
        listeners.add(listener);
    }

    public String getUuid() {
        return uuid;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getSerialNumber() {
        return "F2-" + uuid.substring(0, 8).toUpperCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
        Flic2Manager.rename(bdAddr, name);
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                for (Flic2ButtonListener listener : listeners) {
                    listener.onNameUpdated(Flic2Button.this, name);
                }
            }
        });
    }

    public BatteryLevel getLastKnownBatteryLevel() {
        return batteryLevel;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public long getReadyTimestamp() {
        return readyTimestamp;
    }

    void paired() {
        wantsConnection = true;
        connectionState = READY;
        readyTimestamp = SystemClock.elapsedRealtime();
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
                if (connectionState == READY) {
                    deliver(press, false, false);
                } else {
                    queued.add(press);
                }
            }
        });
    }

    // Runs on the handler: connects or disconnects as the range and the app ask.
    void sync() {
        boolean near = Flic2Manager.isInRange(bdAddr);
        if (wantsConnection && near && connectionState != READY) {
            // Here onConnect and onReady fire back to back in one handler pass, and the state is
            // not yet ready during onConnect, unlike the real library, where onReady follows only
            // after the connection has been set up.
            for (Flic2ButtonListener listener : listeners) {
                listener.onConnect(this);
            }
            connectionState = READY;
            readyTimestamp = SystemClock.elapsedRealtime();
            for (Flic2ButtonListener listener : listeners) {
                listener.onReady(this, readyTimestamp);
            }
            List<Press> presses = new ArrayList<>(queued);
            queued.clear();
            for (int i = 0; i < presses.size(); i++) {
                deliver(presses.get(i), true, i == presses.size() - 1);
            }
            for (Flic2ButtonListener listener : listeners) {
                listener.onAllQueuedButtonEventsProcessed(this);
            }
        } else if (!near && connectionState == READY) {
            connectionState = wantsConnection ? CONNECTING : DISCONNECTED;
            for (Flic2ButtonListener listener : listeners) {
                listener.onDisconnect(this);
            }
        }
    }

    private void deliver(Press press, boolean wasQueued, boolean lastQueued) {
        long timestamp = wasQueued ? press.timestamp : SystemClock.elapsedRealtime();
        for (Flic2ButtonListener listener : listeners) {
            listener.onButtonSingleOrDoubleClickOrHold(this, wasQueued, lastQueued, timestamp,
                    press.isSingleClick, press.isDoubleClick, press.isHold);
        }
    }
}
