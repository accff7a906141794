/*
 * Stand-in for Google Play services' LocationCallback (see LocationServices).
 */
package com.google.android.gms.location;

/**
 * The real class also has onLocationAvailability, which is absent here.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
