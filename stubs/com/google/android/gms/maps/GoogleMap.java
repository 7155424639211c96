// Stand-in for Google Play services' GoogleMap (play-services-maps is not served; the map renderer is not rebuilt):
// it keeps the markers added until clear() and the camera target and zoom it was last moved to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
    {
    public interface OnCameraMoveListener
        {
        void onCameraMove();
        }

    public interface OnCameraMoveStartedListener
        {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
        }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraMoveListener cameraMoveListener;

    public Marker addMarker(MarkerOptions options)
        {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
        }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers()
        {
        return markers;
        }

    public void clear()
        {
        markers.clear();
        }

    public void animateCamera(CameraUpdate update)
        {
        camera = new CameraPosition(update.target, update.zoom);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        }

    public CameraPosition getCameraPosition()
        {
        return camera;
        }

    public void setOnCameraMoveListener(OnCameraMoveListener listener)
        {
        cameraMoveListener = listener;
        }
    }
