// Stand-in for Google Play services' GoogleMap (play-services-maps is not served; the map renderer is not rebuilt).
package com.google.android.gms.maps;

public final class GoogleMap
    {
    }
