/*
 * Stand-in for the Flic 1 library's button listener (io.flic.poiclib): a class with empty
 * callbacks that the app overrides.
 */
package io.flic.poiclib;

public class FlicButtonAdapter {

    public void onConnect(FlicButton button) {
    }

    public void onReady(FlicButton button) {
    }

    public void onDisconnect(FlicButton button, int flicError, boolean willReconnect) {
    }

    public void onConnectionFailed(FlicButton button, int status) {
    }

    public void onButtonUpOrDown(FlicButton button, boolean wasQueued, int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff,
                                                  boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }
}
