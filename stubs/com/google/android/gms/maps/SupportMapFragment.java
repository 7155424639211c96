// Stand-in for Google Play services' SupportMapFragment (play-services-maps is not served; the map renderer is not
// rebuilt): a plain view in the map's place, and one GoogleMap stand-in handed to getMapAsync on the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment
    {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment()
        {
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setTextColor(Color.rgb(40, 60, 80));
        view.setGravity(Gravity.CENTER);
        view.setText("Map");
        return view;
        }

    public void getMapAsync(final OnMapReadyCallback callback)
        {
        new Handler(Looper.getMainLooper()).post(new Runnable()
            {
            public void run()
                {
                callback.onMapReady(map);
                }
            });
        }
    }
