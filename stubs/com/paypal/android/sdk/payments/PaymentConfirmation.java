// Stand-in for the PayPal SDK's PaymentConfirmation (billing is not rebuilt).
package com.paypal.android.sdk.payments;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.UUID;

public class PaymentConfirmation implements Serializable
    {
    private final String id = "PAY-" + UUID.randomUUID();

    public JSONObject toJSONObject()
        {
        try
            {
            return new JSONObject().put("response", new JSONObject().put("state", "approved").put("id", id));
            }
        catch (JSONException e)
            {
            throw new IllegalStateException(e);
            }
        }
    }
