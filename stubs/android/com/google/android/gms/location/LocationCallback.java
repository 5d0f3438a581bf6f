/*
 * Stand-in for Play-services location's update callback (com.google.android.gms.location): a
 * class with an empty callback that the app overrides. The parameter carries no nullness
 * annotation, as the app's overrides take a nullable one.
 */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
