/*
 * Stand-in for the Flic 2 button library (io.flic.flic2libandroid), whose buttons are Bluetooth
 * devices that are absent here. There is no radio: a scan finds only the buttons a run has put in
 * range with putInRange, and a run presses a button with singleClick, doubleClick or hold. Paired
 * buttons (and their names) are kept in static fields, so they outlive the app's restarts in one
 * run as the real library's stored buttons do; each initAndGetInstance builds fresh button objects
 * for them, as a new process would. Every callback is posted to the handler given at init.
 */
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Flic2Manager {

    // What outlives a restart of the app: the paired buttons' addresses and names, and the
    // buttons that are near the phone.
    private static final Map<String, String> paired = new LinkedHashMap<>();
    private static final Set<String> inRange = new HashSet<>();
    private static Flic2Manager instance;

    final Handler handler;
    private final Map<String, Flic2Button> buttons = new LinkedHashMap<>();
    private Flic2ScanCallback scanCallback;
    private final Set<String> reportedPaired = new HashSet<>();

    private Flic2Manager(Handler handler) {
        this.handler = handler;
        for (Map.Entry<String, String> entry : paired.entrySet()) {
            buttons.put(entry.getKey(), new Flic2Button(this, entry.getKey(), entry.getValue()));
        }
    }

    public static Flic2Manager initAndGetInstance(Context context, Handler handler) {
        synchronized (Flic2Manager.class) {
            instance = new Flic2Manager(handler);
            return instance;
        }
    }

    public static Flic2Manager getInstance() {
        synchronized (Flic2Manager.class) {
            if (instance == null) {
                instance = new Flic2Manager(new Handler(Looper.getMainLooper()));
            }
            return instance;
        }
    }

    public List<Flic2Button> getButtons() {
        synchronized (Flic2Manager.class) {
            return new ArrayList<>(buttons.values());
        }
    }

    public Flic2Button getButtonByBdAddr(String bdAddr) {
        synchronized (Flic2Manager.class) {
            return buttons.get(bdAddr);
        }
    }

    public void forgetButton(Flic2Button button) {
        if (button == null) {
            return;
        }
        synchronized (Flic2Manager.class) {
            paired.remove(button.getBdAddr());
            buttons.remove(button.getBdAddr());
            button.forget();
        }
    }

    public void startScan(Flic2ScanCallback callback) {
        synchronized (Flic2Manager.class) {
            scanCallback = callback;
            reportedPaired.clear();
        }
        sync();
    }

    public void stopScan() {
        synchronized (Flic2Manager.class) {
            scanCallback = null;
        }
    }

    static void rename(String bdAddr, String name) {
        synchronized (Flic2Manager.class) {
            if (paired.containsKey(bdAddr)) {
                paired.put(bdAddr, name);
            }
        }
    }

    static boolean isInRange(String bdAddr) {
        synchronized (Flic2Manager.class) {
            return inRange.contains(bdAddr);
        }
    }

    // Brings the scan and every button in line with what is in range, on the handler.
    void sync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                scan();
                for (Flic2Button button : getButtons()) {
                    button.sync();
                }
            }
        });
    }

    // Runs on the handler: a scan reports the paired buttons in range once each, and pairs the
    // first button in range that is not paired yet, which ends it.
    private void scan() {
        Flic2ScanCallback callback;
        List<Flic2Button> alreadyPaired = new ArrayList<>();
        String found = null;
        synchronized (Flic2Manager.class) {
            callback = scanCallback;
            if (callback == null) {
                return;
            }
            for (String bdAddr : inRange) {
                Flic2Button button = buttons.get(bdAddr);
                if (button != null) {
                    if (reportedPaired.add(bdAddr)) {
                        alreadyPaired.add(button);
                    }
                } else if (found == null) {
                    found = bdAddr;
                }
            }
            if (found != null) {
                scanCallback = null;
            }
        }
        for (Flic2Button button : alreadyPaired) {
            callback.onDiscoveredAlreadyPairedButton(button);
        }
        if (found != null) {
            callback.onDiscovered(found);
            callback.onConnected();
            Flic2Button button;
            synchronized (Flic2Manager.class) {
                paired.put(found, "");
                button = new Flic2Button(this, found, "");
                buttons.put(found, button);
                button.paired();
            }
            callback.onComplete(0, 0, button);
        }
    }

    // ---- Calls for a run: the button's side of the radio ----

    /** The button with this address is now near the phone: a scan finds it, a paired one connects. */
    public static void putInRange(String bdAddr) {
        synchronized (Flic2Manager.class) {
            inRange.add(bdAddr);
        }
        getInstance().sync();
    }

    /** The button with this address has gone out of reach: a connected one disconnects. */
    public static void takeOutOfRange(String bdAddr) {
        synchronized (Flic2Manager.class) {
            inRange.remove(bdAddr);
        }
        getInstance().sync();
    }

    /** Clicks the paired button once; a button that is not ready keeps the click until it is. */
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
        synchronized (Flic2Manager.class) {
            paired.clear();
            inRange.clear();
            instance = null;
        }
    }

    private static void press(String bdAddr, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        Flic2Button button = getInstance().getButtonByBdAddr(bdAddr);
        if (button != null) {
            button.press(isSingleClick, isDoubleClick, isHold);
        }
    }
}
