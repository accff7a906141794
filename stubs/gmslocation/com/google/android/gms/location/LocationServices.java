/*
 * Stand-in for Google Play services' location API (com.google.android.gms:play-services-location).
 * The real fused provider runs only inside the Google Play services app, which is not on every
 * device nor under the JVM tests; this one hands on to Android's LocationManager GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
