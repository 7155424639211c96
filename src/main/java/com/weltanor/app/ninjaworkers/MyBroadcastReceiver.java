package com.weltanor.app.ninjaworkers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

/**
 * Passes each incoming SMS on as a local "custom-event-name" broadcast with "message" and "phone"
 * extras. The callback field is not used by this receiver.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    //Broadcast callback.
    public MyBroadcastCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        Globals.getInstance().Log("applog", "ON RECEIVE NEW SMS!....this=");

        if (intentExtras != null) {
            Globals.getInstance().Log("applog", "intent extra!");
            // The "pdus" extra holds one raw PDU per message part. A long SMS therefore sends one
            // local broadcast for each part, not one for the whole text.
            Object[] sms = (Object[]) intentExtras.get("pdus");
            for (int i = 0; i < sms.length; i++) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);
                String phone = smsMessage.getOriginatingAddress();
                String message = smsMessage.getMessageBody().toString();
                Globals.getInstance().Log("applog", "NEW SMS MESSAGE PHONE=" + phone);
                Intent in = new Intent("custom-event-name");
                Globals.getInstance().Log("applog", "intent=" + in);
                in.putExtra("message", message);
                Globals.getInstance().Log("applog", "p1");
                in.putExtra("phone", phone);
                Globals.getInstance().Log("applog", "message putted");
                LocalBroadcastManager.getInstance(context).sendBroadcast(in);
                Globals.getInstance().Log("applog", "broadcasted");

                Globals.getInstance().Log("applog", "....came back");
            }
        }

    }

    //Broadcast callback.
    public interface MyBroadcastCallback {
        void OnReceiveSMS(String phone, String sms);
    }
}
