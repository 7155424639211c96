// Stand-in for Google Play services' Place (not served).
package com.google.android.gms.location.places;

public interface Place
    {
    CharSequence getAddress();
    }
