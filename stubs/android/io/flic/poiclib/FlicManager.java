/*
 * Stand-in for the Flic 1 button library (io.flic.poiclib), whose buttons are Bluetooth devices
 * that are absent here. There is no radio: a scan finds only the buttons a run has put in range
 * with putInRange, and a run presses a button with singleClick, doubleClick or hold. Paired
 * buttons are kept in static fields, so they outlive the app's restarts in one run as the real
 * library's stored buttons do; each init builds fresh button objects for them, as a new process
 * would. Every callback is posted to the main looper.
 */
package io.flic.poiclib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlicManager {

    // What outlives a restart of the app: the addresses of the paired buttons, and the buttons
    // that are near the phone.
    private static final Set<String> paired = new LinkedHashSet<>();
    private static final Set<String> inRange = new HashSet<>();
    private static FlicManager manager;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, FlicButton> knownButtons = new LinkedHashMap<>();
    private final FlicScanWizard scanWizard = new FlicScanWizard(this);
    private volatile FlicManagerListener listener;

    private FlicManager() {
        for (String bdAddr : paired) {
            knownButtons.put(bdAddr, new FlicButton(this, bdAddr));
        }
    }

    public static void init(Context context, String appId, String appSecret) {
        final FlicManager created;
        synchronized (FlicManager.class) {
            created = new FlicManager();
            manager = created;
        }
        // Bluetooth being switched on or off reaches the listener, as the radio's state would.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FlicManagerListener current = created.listener;
                if (current != null) {
                    current.onBluetoothStateChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static FlicManager getManager() {
        synchronized (FlicManager.class) {
            if (manager == null) {
                manager = new FlicManager();
            }
            return manager;
        }
    }

    public void setEventListener(FlicManagerListener listener) {
        this.listener = listener;
    }

    public List<FlicButton> getKnownButtons() {
        synchronized (FlicManager.class) {
            return new ArrayList<>(knownButtons.values());
        }
    }

    public FlicButton getButtonByBdAddr(String bdAddr) {
        synchronized (FlicManager.class) {
            return knownButtons.get(bdAddr);
        }
    }

    public void forgetButton(FlicButton button) {
        if (button == null) {
            return;
        }
        synchronized (FlicManager.class) {
            paired.remove(button.getBdAddr());
            knownButtons.remove(button.getBdAddr());
            button.forget();
        }
    }

    public int getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
    }

    public FlicScanWizard getScanWizard() {
        return scanWizard;
    }

    // Pairs a button the scan wizard found; it comes out connected.
    FlicButton pair(String bdAddr) {
        synchronized (FlicManager.class) {
            paired.add(bdAddr);
            FlicButton button = new FlicButton(this, bdAddr);
            knownButtons.put(bdAddr, button);
            button.paired();
            return button;
        }
    }

    // The first button in range that is not paired yet, or null.
    String unpairedInRange() {
        synchronized (FlicManager.class) {
            for (String bdAddr : inRange) {
                if (!paired.contains(bdAddr)) {
                    return bdAddr;
                }
            }
            return null;
        }
    }

    static boolean isInRange(String bdAddr) {
        synchronized (FlicManager.class) {
            return inRange.contains(bdAddr);
        }
    }

    // Brings every button and the scan wizard in line with what is in range, on the main looper.
    void sync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scanWizard.lookAround();
                for (FlicButton button : getKnownButtons()) {
                    button.sync();
                }
            }
        });
    }

    // ---- Calls for a run: the button's side of the radio ----

    /** The button with this address is now near the phone: a scan finds it, a paired one connects. */
    public static void putInRange(String bdAddr) {
        synchronized (FlicManager.class) {
            inRange.add(bdAddr);
        }
        getManager().sync();
    }

    /** The button with this address has gone out of reach: a connected one disconnects. */
    public static void takeOutOfRange(String bdAddr) {
        synchronized (FlicManager.class) {
            inRange.remove(bdAddr);
        }
        getManager().sync();
    }

    /** Clicks the paired button once; a button that is not connected keeps the click until it is. */
    public static void singleClick(String bdAddr) {
        press(bdAddr, true, false, false);
    }

    /** Double-clicks the paired button. */
    public static void doubleClick(String bdAddr) {
        press(bdAddr, false, true, false);
    }

    /** Holds the paired button down. */
    public static void hold(String bdAddr) {
        press(bdAddr, false, false, true);
    }

    /** Forgets every paired button and takes every button out of range. */
    public static void reset() {
        synchronized (FlicManager.class) {
            paired.clear();
            inRange.clear();
            manager = null;
        }
    }

    private static void press(String bdAddr, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        FlicButton button = getManager().getButtonByBdAddr(bdAddr);
        if (button != null) {
            button.press(isSingleClick, isDoubleClick, isHold);
        }
    }
}
