// Stand-in for Google Play services' Marker (play-services-maps is not served).
package com.google.android.gms.maps.model;

public final class Marker
    {
    private LatLng position;
    private boolean infoWindowShown;

    public Marker(LatLng position)
        {
        this.position = position;
        }

    public LatLng getPosition()
        {
        return position;
        }

    public void setPosition(LatLng position)
        {
        this.position = position;
        }

    public void showInfoWindow()
        {
        infoWindowShown = true;
        }
    }
