// Stand-in for the PayPal SDK's PaymentActivity (billing is not rebuilt). It answers unpaid: every payment comes back
// cancelled, unless a test's own call to setTestApproval(true) lets it confirm the payment.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity
    {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.paymentDetails";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

    private static boolean approve = false;

    public static void setTestApproval(boolean approvePayments)
        {
        approve = approvePayments;
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        if (approve && getIntent().hasExtra(EXTRA_PAYMENT))
            {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation()));
            }
        else
            {
            setResult(RESULT_CANCELED);
            }
        finish();
        }
    }
