// Stand-in for the Braintree drop-in's DropInActivity (billing is not rebuilt). It answers unpaid: every payment comes
// back cancelled, unless a test's own call to setTestApproval(true) lets it return a nonce.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class DropInActivity extends Activity
    {
    public static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";

    private static boolean approve = false;

    public static void setTestApproval(boolean approvePayments)
        {
        approve = approvePayments;
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        if (approve)
            {
            DropInResult result = new DropInResult(new PaymentMethodNonce("nonce-" + UUID.randomUUID()));
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, result));
            }
        else
            {
            setResult(RESULT_CANCELED);
            }
        finish();
        }
    }
