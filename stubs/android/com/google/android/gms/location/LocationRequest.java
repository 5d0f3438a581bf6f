/*
 * Stand-in for Play-services location's LocationRequest (com.google.android.gms.location): how
 * often (milliseconds) and how precisely the app wants locations. Until it is set, the fastest
 * interval is the interval.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private Long fastestInterval;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public long getInterval() {
        return interval;
    }

    /**
     * Returns void; Play services' setters return the request.
     */
    public void setInterval(long millis) {
        interval = millis;
    }

    public long getFastestInterval() {
        return fastestInterval != null ? fastestInterval : interval;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
