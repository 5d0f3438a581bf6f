/*
 * Stand-in for the Flic 1 library's scan wizard (io.flic.poiclib): while started, it pairs the
 * first button in range that is not paired yet (see FlicManager.putInRange), reporting it found,
 * connected and completed, then stops. There is no radio and no timeout; cancel stops it.
 */
package io.flic.poiclib;

public class FlicScanWizard {

    public abstract static class Callback {

        public abstract void onDiscovered(FlicScanWizard wizard, String bdAddr, int rssi, boolean isPrivateMode, int revision);

        public abstract void onCompleted(FlicScanWizard wizard, FlicButton button);

        public abstract void onBLEConnected(FlicScanWizard wizard, String bdAddr);

        public abstract void onFailed(FlicScanWizard wizard, int errorCode);
    }

    private final FlicManager manager;
    private Callback callback;

    FlicScanWizard(FlicManager manager) {
        this.manager = manager;
    }

    public void start(Callback callback) {
        this.callback = callback;
        manager.sync();
    }

    public void cancel() {
        callback = null;
    }

    // Runs on the main looper.
    void lookAround() {
        Callback current = callback;
        if (current == null) {
            return;
        }
        String bdAddr = manager.unpairedInRange();
        if (bdAddr == null) {
            return;
        }
        callback = null;
        // Fixed rssi -50 and revision 2 here; the real wizard reports the button's own.
        current.onDiscovered(this, bdAddr, -50, false, 2);
        current.onBLEConnected(this, bdAddr);
        current.onCompleted(this, manager.pair(bdAddr));
    }
}
