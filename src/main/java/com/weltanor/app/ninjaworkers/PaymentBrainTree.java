/*
 * Runs a single payment screen: it shows the payee and amount from the launching intent, opens the
 * Braintree Drop-in UI on submit, then forwards the returned nonce over the app's socket service
 * and waits for a matching server notification. Submit goes to ProcessSubmit, the Drop-in result
 * comes back in onActivityResult, and SendToken tags the request with a fresh verifyID that the
 * broadcast receiver later matches together with job_id. A once-a-second tick counts down from 60
 * while that reply is awaited and resets the screen if it runs out. The flags paymentPending,
 * dontUnregister and registered, shared by the lifecycle methods, decide whether leaving the
 * screen finishes it and whether the receiver stays registered meanwhile.
 */
package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.UUID;

import org.json.JSONObject;

public class PaymentBrainTree extends AppCompatActivity {
    private static PayPalConfiguration config = null;

    Globals globals = Globals.getInstance();

    TextView paymentTo, paymentNeeded, textViewCurrency;

    EditText paymentAmount, paymentNotes;

    /**
     * Parsed from the "amount" extra; the screen sends the edit text's content, not this value.
     */
    double amount = 0;
    String user_id = null, job_id = null,  samount = null,currency, display_name;

    Button buttonSubmit;

    /**
     * Countdown of the server wait; 0 means nothing is awaited, and onActivityResult sets it to
     * 60.
     */
    int seconds;
    ProgressDialog pd = null;

    /**
     * Cleared when the screen is leaving, which stops the one-second tick chain started in
     * onCreate.
     */
    boolean tickEnabled = true;

    String paypalClientID = "YOUR_PAYPAL_CLIENT_ID",clientID;

    int paypalRequestCode = 999;
    String verifyID = null;

    /**
     * True while the Drop-in UI is open or a server reply is awaited; onPause, onStop and back use
     * it to avoid finishing mid-payment.
     */
    boolean paymentPending = false;
    /**
     * When true, unregister() leaves the receiver in place so a reply arriving while the screen is
     * paused is still caught.
     */
    boolean dontUnregister = false;

    /**
     * Guards register() so the receiver is added at most once.
     */
    boolean registered = false;

    Intent payPalService;

    Handler UIhandler,handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_braintree);

        buttonSubmit = (Button)findViewById(R.id.buttonSubmit);

        paymentTo = (TextView)findViewById(R.id.textViewPaymentTo);
        paymentNeeded = (TextView)findViewById(R.id.textViewAmountNeeded);

        paymentAmount = (EditText)findViewById(R.id.editTextAmount);
        paymentNotes = (EditText)findViewById(R.id.editTextNotes);

        textViewCurrency = (TextView)findViewById(R.id.textViewCurrency);

        // Bound to the main looper so the receiver can post toasts and close() onto the UI thread.
        UIhandler = new Handler(getApplication().getMainLooper());

        Bundle extras = getIntent().getExtras();

        amount = 0;

        paymentNeeded.setText("");
        paymentAmount.setText("0.0");

        currency = "USD - United States dollar United States";

        if (extras != null) {
            if (extras.containsKey("amount")) {
                // The extra must parse as a double, e.g. "12.50" gives amount 12.5 and also fills
                // the amount field and label.
                samount = extras.getString("amount");
                amount = Double.parseDouble(samount);
            }
            if (extras.containsKey("display_name")) {
                display_name = extras.getString("display_name");
            }
            if (extras.containsKey("user_id")) {
                user_id = extras.getString("user_id");
            }
            if (extras.containsKey("job_id")) {
                job_id = extras.getString("job_id");
            }
            if (extras.containsKey("purpose")) {
                paymentNotes.setText(extras.getString("purpose"));
            }

            // The payee label is set only when both display_name and user_id were supplied.
            if (display_name != null && user_id != null) {
                paymentTo.setText("Pay To:" + display_name + " (ID#" + user_id + ")");
            }

            // The CURRENCY extra, when present, replaces the USD default shown in
            // textViewCurrency.
            if (extras.containsKey("CURRENCY"))
                currency = extras.getString("CURRENCY");

            if (samount != null) {
                paymentNeeded.setText("Amount Requested:" + samount);
                paymentAmount.setText(samount);
            }
        }

        textViewCurrency.setText(currency);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessSubmit();
            }
        });

        seconds = 0;

        // Created on the main thread in onCreate, so the tick runs on the UI thread and can touch
        // pd and toasts.
        handler = new Handler();
        handler.postDelayed (new Runnable() {
            public void run() {
                tick();
                if (tickEnabled == true) {
                    // Reschedules itself every 1000 ms until tickEnabled is cleared.
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);

        paymentPending = false;
    }

    /**
     * Idle while seconds is 0; after onActivityResult sets 60, the 60th call reaches 0 with no
     * matching reply and resets the wait.
     */
    public void tick() {
        if (tickEnabled == false)
            return;

        if (seconds <= 0)
            return;

        seconds--;
        if (seconds <= 0) {
            // Makes sure the receiver is registered so a late reply can still be heard after the
            // timeout.
            register();
            dontUnregister = false;   // so that leaving the screen unregisters again
            pd.hide();
            pd.dismiss();
            pd = null;

            paymentPending = false;

            Toast toast = Toast.makeText(getApplicationContext(), "No response from servers??? Please try again", Toast.LENGTH_SHORT);
            // Enlarges the toast text by treating the toast view's first child as its TextView;
            // the same pattern is used for the other toasts here.
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);

            messageTextView.setTextSize(30.0F);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }


    /**
     * Listens for the "to.activity" broadcast, only from senders holding
     * MyService.EVENTS_PERMISSION.
     */
    public void register() {

        globals.Log("yogig", "\n\n----->>>>>>>>>>>>>>>>>> REGISTERING!!!\n\n");
        if(registered == false) {
            IntentFilter it = new IntentFilter();
            it.addAction("to.activity");
            registerReceiver(myStartedServiceReceiver, it, MyService.EVENTS_PERMISSION, null);
            registered = true;
        }
    }

    /* -------------------------------------{on_destroy}------------------------------------------*/
    @Override
    public void onDestroy() {
        // Stops the PayPal service when the activity is destroyed.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    /* ------------------------------------{on_start}---------------------------------------------*/
    @Override
    protected void onStart() {
        super.onStart();

        globals.Log("yogig","SHOW APPLICANTS ----------->>>>>>OnStart....");
        // Registers again each time the screen becomes visible, since onPause and onStop
        // unregister it.
        register();
        paymentPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        globals.Log("yogig","SHOW APPLICANTS ----------------->>OnStop - disconnecting google api....");
        unregister();

        // Finishes the screen when it stops, unless a payment is in flight, e.g. while the Drop-in
        // activity covers it.
        if(paymentPending == false) {
            tickEnabled = false;
            finish();
        }

    }

    /**
     * Does nothing while dontUnregister is set, keeping the receiver alive during the server wait.
     */
    public void unregister() {
        if(dontUnregister == false ) {

            globals.Log("yogig", "\n\nSHOW APPLICANTS ----->>>>>>>>>>>>>>>>>> UNREGISTERING\n\n");
            // unregisterReceiver throws if the receiver is not registered, so the failure is only
            // logged.
            try{unregisterReceiver(myStartedServiceReceiver);}
            catch(Exception ex){globals.Log("yogig","REGISTERING EXCEPTION " + ex.getMessage());}
            registered = false;
        }
    }

    /* ------------------------------------{on_pause}---------------------------------------------*/
    @Override
    public void onPause() {
        globals.Log("yogig", "SHOW APPLICANTS  ------------->>>>>>>>>>>>>>>ON PAUSE");
        super.onPause();
        unregister();

        // Launching the Drop-in UI pauses this screen; paymentPending is already true then, so it
        // is not finished.
        if(paymentPending == false) {
            tickEnabled = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While a payment is pending, back only shows a warning and the screen stays open.
        if(paymentPending == true) {
            globals.Log("yogig","BRAIn TREE BACK PRESSED");
            Toast.makeText(this, "Please wait for transaction to complete to avoid being charged twice by accident,",Toast.LENGTH_SHORT).show();
        }
        else {
            tickEnabled = false;
            unregister();
            finish();
        }
    }

    /**
     * Called on the UI thread after a successful verification; unregisters and finishes the
     * screen.
     */
    public void close() {
        globals.Log("yogig","SHOW APPLICANTS ---- CLOSE");
        unregister();
        finish();
        globals.Log("yogig","SHOW APPLICANTS ---- FINISH");
    }

    public void ShowErrorDialog(){
        new AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null)
                .show();
    }
    private void ProcessSubmit() {
        // When globals.connected is 0 the warning dialog is shown and no payment UI is started.
        if(globals.connected == 0) {
            ShowErrorDialog();
        }
        else {
            globals.getCurrencyCode(currency);

            // The Drop-in request carries the trimmed amount text and the client token held in
            // globals.serverPaymentToken.
            DropInRequest dropInRequest = new DropInRequest()
                    .amount(paymentAmount.getText().toString().trim())
                    .collectDeviceData(true)
                    .clientToken(globals.serverPaymentToken);

            // Must be set before startActivityForResult, because the launch triggers
            // onPause/onStop, which would otherwise finish this screen.
            paymentPending = true;   // cant stop payment ONCE user starts it, USER MUST WAIT!
            startActivityForResult(dropInRequest.getIntent(this), paypalRequestCode);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for request code 999 are handled; paymentPending is cleared first and set
        // again only once the token has been sent.
        if (requestCode == paypalRequestCode) {
            paymentPending = false;
            if (resultCode == Activity.RESULT_OK) {
                DropInResult  confirm = (DropInResult )data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);

                if (confirm != null) {
                    try {
                        if("approved".equals("approved")) {    // always true
                            register();
                            // Keeps the receiver registered through pause and stop while the
                            // server reply is awaited.
                            dontUnregister = true;
                            pd = new ProgressDialog(this);
                            pd.setMessage("Please Wait!");

                            pd.show();
                            // Starts the 60-second countdown checked by tick().
                            seconds = 60;

                            // The request sent to the server holds the whole result's toString,
                            // the nonce object's toString and the raw nonce string.
                            String all = confirm.toString();
                            PaymentMethodNonce nonce = confirm.getPaymentMethodNonce();
                            String snonce = nonce.getNonce();
                            String strnonce = nonce.toString();
                            JSONObject server = new JSONObject();
                            server.put("string",  all);
                            server.put("data",  strnonce);   // json fields that server expects
                            server.put("nonce",  snonce);    // json fields that server expects

                            SendToken(server);

                            paymentPending = true;
                        }
                        else {
                            Toast toast = Toast.makeText(getApplicationContext(), "Payment error/declined: Please try another card", Toast.LENGTH_SHORT);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);

                            messageTextView.setTextSize(30.0F);

                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (Exception e) {
                        // A JSON error or a missing nonce ends up here and only shows an error
                        // toast; no countdown keeps running unless it was already set.
                        Log.e("yogig", "an extremely unlikely failure occurred: ", e);
                        Toast toast = Toast.makeText(getApplicationContext(), "Payment Error: Please try again", Toast.LENGTH_SHORT);
                        ViewGroup group = (ViewGroup) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);

                        messageTextView.setTextSize(30.0F);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }

                }

            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("yogig", "The user canceled.");
                Toast toast = Toast.makeText(getApplicationContext(), "Payment Cancelled", Toast.LENGTH_SHORT);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);

                messageTextView.setTextSize(30.0F);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                // For any result other than OK or CANCELED, the Drop-in error is read from
                // EXTRA_ERROR for the log.
                Exception error = (Exception) data.getSerializableExtra(DropInActivity.EXTRA_ERROR);

                Log.i("yogig", "PAYMENT EXCEPTION="+error.toString());
                Toast toast = Toast.makeText(getApplicationContext(), "Payment error: Please try again", Toast.LENGTH_SHORT);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);

                messageTextView.setTextSize(30.0F);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }

        }

    }

    /**
     * The parameter pd is the JSON token payload, not the progress dialog field of the same name.
     */
    public void SendToken(JSONObject pd) {
        JSONObject info = new JSONObject();

        try {
            String purpose = paymentNotes.getText().toString();
            purpose = globals.cleanString(purpose);
            // A new UUID per request, kept in the field so the receiver can tell this payment's
            // reply from others.
            verifyID = UUID.randomUUID().toString(); // Send this to server, and also register it ... then we can match payment with server verify
            info.put("cmd","MakePayment");
            info.put("to", user_id);
            info.put("job_id", job_id);
            info.put("from",globals.userID);
            info.put("purpose",purpose);
            info.put("method","braintree");
            info.put("token",pd);
            // The amount is re-read from the edit text, so it matches what was passed to the
            // Drop-in request.
            info.put("amount", paymentAmount.getText().toString().trim());

            info.put("verifyID", verifyID);

            String res = info.toString();
            // Sends the MakePayment command through the socket service; the answer arrives later
            // as a broadcast.
            globals.ServiceSendToSocket(res);
            Toast.makeText(getApplicationContext(),"Checking...",Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* --------------------------------------{myStartedServiceReceiver}-----------------------------------------------*/
    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service's message is a JSON string in the "datafromSvc" extra; unparseable
            // messages are ignored.
            final String socketData = intent.getStringExtra("datafromSvc");

            JSONObject socketJsonData = globals.GetJsonObject(socketData);
            if(socketJsonData == null)
                return;

            String data = globals.GetJSONString(socketJsonData,"data");
            String event = globals.GetJSONString(socketJsonData,"event");
            globals.Log("yogig","SHOW APPLICANTS event="+event);

            // Only JobPaymentNotification events are handled; other events are just logged.
            if (event.equals("JobPaymentNotification")) {
                try {
                    JSONObject info = globals.GetJsonObject(data);

                    if (info.has("verifyID") && info.has("job_id")) {

                        String verifyID2 = info.getString("verifyID");
                        String job_id2   = info.getString("job_id");

                        // Both the verifyID from SendToken and this screen's job_id must match, so
                        // replies for other payments or jobs are ignored.
                        if(verifyID2.equals(verifyID) && job_id2.equals(job_id)) {

                            register();

                            // Lets the next pause unregister the receiver again now that the wait
                            // is over.
                            dontUnregister = false;
                            if (pd != null) {   // the 60 second timeout may have closed it
                                pd.hide();
                                pd.dismiss();
                            }
                            pd = null;

                            // Zeroing seconds stops tick() from firing the timeout after the reply
                            // has arrived.
                            seconds = 0;
                            // Read before posting so the runnable uses a fixed value; a missing
                            // "result" throws and is caught below.
                            final String res = info.getString("result");

                            UIhandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String toast_msg = "Payment did not verify: Please try using a different card.";

                                    // "success" or "approved" counts as verified; any other result
                                    // keeps the screen open with the failure toast.
                                    if(res.equals("success") || res.equals("approved"))
                                        toast_msg = "Payment verification successful!";

                                    Toast toast = Toast.makeText(getApplicationContext(), toast_msg,Toast.LENGTH_SHORT);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView messageTextView = (TextView) group.getChildAt(0);

                                    messageTextView.setTextSize(30.0F);

                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    if(res.equals("success") || res.equals("approved"))
                                        close();

                                }
                            });

                            // Cleared right away, before the posted runnable runs, so the user can
                            // leave after a failed verification.
                            paymentPending = false;
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    };

}
