/*
 * Stand-in for Play-services location's entry point (com.google.android.gms.location), whose host,
 * the Google Play services app, is absent here. Its clients hand on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
