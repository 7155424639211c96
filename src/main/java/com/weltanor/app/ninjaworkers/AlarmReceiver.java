/*
 * Posts a booking-reminder notification when its broadcast arrives, and tapping it brings
 * MainActivity forward. The body text comes from the "message" entry in the "default" shared
 * preferences, falling back to "You Have A Booking".
 */
package com.weltanor.app.ninjaworkers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new copy
        // on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intentP = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // This value is only logged; the notification text is read from preferences below.
        Globals.getInstance().Log("AlarmReceiver","OnReceive : "+intent.getExtras().getString("message"));


        SharedPreferences settings = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String mesg = settings.getString("message","You Have A Booking");




        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                "default")
                .setSmallIcon(R.drawable.drawable_circle_green)
                .setContentIntent(intentP)
                .setContentTitle("Booking Reminder")
                .setContentText(mesg)
                .setPriority(0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

// notificationId is a unique int for each notification that you must define
        notificationManager.notify(123, mBuilder.build());

    }
}
