// Stand-in for Google Play services' LocationRequest (not served); the app only declares a field of this type.
package com.google.android.gms.location;

public final class LocationRequest
    {
    }
