// Stand-in for Google Play services' LocationListener (not served); the app only declares a field of this type.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
    {
    void onLocationChanged(Location location);
    }
