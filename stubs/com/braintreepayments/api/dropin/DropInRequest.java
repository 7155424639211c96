// Stand-in for the Braintree drop-in's DropInRequest (billing is not rebuilt): opens the DropInActivity stand-in.
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

public class DropInRequest
    {
    private String amount;
    private boolean collectDeviceData;
    private String clientToken;

    public DropInRequest amount(String amount)
        {
        this.amount = amount;
        return this;
        }

    public DropInRequest collectDeviceData(boolean collect)
        {
        this.collectDeviceData = collect;
        return this;
        }

    public DropInRequest clientToken(String token)
        {
        this.clientToken = token;
        return this;
        }

    public Intent getIntent(Context context)
        {
        return new Intent(context, DropInActivity.class).putExtra("amount", amount)
                .putExtra("collectDeviceData", collectDeviceData).putExtra("clientToken", clientToken);
        }
    }
