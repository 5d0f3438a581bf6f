/*
 * Stand-in for Play-services location's LocationSettingsResponse (com.google.android.gms.location):
 * the device settings meet the requests.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
