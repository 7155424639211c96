// Stand-in for Google Play services' BitmapDescriptor (play-services-maps is not served): holds a marker's image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
    {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap)
        {
        this.bitmap = bitmap;
        }
    }
