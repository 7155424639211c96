package com.weltanor.app.ninjaworkers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * The card payment screen AskPaymentMethod opens: PaymentStripeFragment with this screen's
 * extras, closed by the fragment once the payment succeeds.
 */
public class PaymentStripe extends AppCompatActivity
    {
    PaymentStripeFragment payment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        payment = new PaymentStripeFragment();
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        args.putString("method", method());
        payment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, payment).commit();
        }

    String method()
        {
        return "stripe";
        }

    @Override
    public void onBackPressed()
        {
        if (payment.paymentPending)
            {
            Toast.makeText(this, "Please wait for transaction to complete to avoid being charged twice by accident,", Toast.LENGTH_SHORT).show();
            }
        else
            {
            finish();
            }
        }
    }
