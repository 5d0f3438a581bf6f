/*
 * Stand-in for the Flic 2 library's battery reading (io.flic.flic2libandroid): percent 0..100 and
 * volts.
 */
package io.flic.flic2libandroid;

public class BatteryLevel {

    private final int estimatedPercentage;
    private final float voltage;

    BatteryLevel(int estimatedPercentage, float voltage) {
        this.estimatedPercentage = estimatedPercentage;
        this.voltage = voltage;
    }

    public int getEstimatedPercentage() {
        return estimatedPercentage;
    }

    public float getVoltage() {
        return voltage;
    }
}
