// Stand-in for the PayPal SDK's PayPalService (billing is not rebuilt); the app only stops it.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service
    {
    @Override
    public IBinder onBind(Intent intent)
        {
        return null;
        }
    }
