/*
 * Opens a dialog for choosing how to pay and forwards this screen's extras to the chosen payment
 * activity. Of the three buttons, only Stripe is enabled. Each click finishes this activity before
 * starting the next one, and the activity also finishes itself on pause or stop.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.util.Set;

public class AskPaymentMethod extends AppCompatActivity  {
    Globals globals = Globals.getInstance();
    Bundle extras;
    Activity thisActivity;
    AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_payment_method);
        extras = getIntent().getExtras();
        thisActivity = this;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_pick_payment_method, null);
        Button bt = (Button) mView.findViewById(R.id.buttonBrainTree);
        Button pp = (Button) mView.findViewById(R.id.buttonPayPal);
        Button st = (Button) mView.findViewById(R.id.buttonStripe);

        // The Braintree and PayPal buttons stay visible but disabled, so their listeners below
        // cannot fire.
        bt.setEnabled(false);
        pp.setEnabled(false);

        mBuilder.setView(mView);
        dialog = mBuilder.create();

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(thisActivity, PaymentBrainTree.class);
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    intent.putExtra(key, extras.getString(key));
                }

                startActivity(intent);
            }
        });
        pp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(thisActivity, PaymentPayPal.class);
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    intent.putExtra(key, extras.getString(key));
                }
                startActivity(intent);
            }
        });
        st.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish runs first, but startActivity on the same instance still works, so the
                // chosen screen replaces this one rather than sitting above it.
                finish();
                Intent intent = new Intent(thisActivity, PaymentStripe.class);
                // Extras are copied with getString, so only String values carry over; any other
                // type arrives as null.
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    intent.putExtra(key, extras.getString(key));
                }
                startActivity(intent);
            }
        });

        dialog.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("applog","SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity, which finish in
        // onPause or onStop can end early.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        globals.Log("applog","SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        // Any move to the background, including the launch of the chosen payment screen, ends this
        // activity.
        finish();
    }


}
