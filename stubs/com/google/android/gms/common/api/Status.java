// Stand-in for Google Play services' Status (not served); the app only prints it.
package com.google.android.gms.common.api;

public final class Status
    {
    }
