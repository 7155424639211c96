/*
 * Collects an amount and a note for requesting part of a payment from another user for a job, then
 * sends the request over the service socket. onCreate fills the form from optional extras naming
 * the payer, job, purpose and currency. On Submit, the screen checks the connection and parses the
 * amount; for a positive value it sends a RequestPartialPayment command, then closes.
 */
package com.weltanor.app.ninjaworkers;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.view.CardInputWidget;

import org.json.JSONObject;

public class AskPartialPayment extends AppCompatActivity  {
    Button buttonSubmit;
    EditText  paymentAmount;
    EditText  paymentNotes;
    TextView paymentFrom;
    TextView textViewCurrency;
    Globals globals = Globals.getInstance();
    CardInputWidget mCardInputWidget;
    /**
     * Starts at 0 and is overwritten with the parsed text on submit.
     */
    double amount = 0;
    String user_id = null;
    String job_id = null;
    String purpose = null;
    String display_name;
    String currency;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_payment);
        buttonSubmit = (Button)findViewById(R.id.buttonSubmit);
        mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widget);
        paymentAmount = (EditText) findViewById(R.id.editTextAmount);
        paymentNotes = (EditText) findViewById(R.id.editTextNotes);
        paymentFrom = (TextView)findViewById(R.id.textViewFrom);
        textViewCurrency=(TextView) findViewById(R.id.textViewCurrency);


        Bundle extras = getIntent().getExtras();

        amount = 0;
        paymentAmount.setText("0.0");

        purpose = "";
        // Shown when no CURRENCY extra is given; the currency is only displayed and is not part of
        // the request.
        currency = "USD - United States dollar United States";
        if(extras !=null) {
            if (extras.containsKey("display_name")) display_name = extras.getString("display_name");
            if (extras.containsKey("user_id")) user_id = extras.getString("user_id");
            if (extras.containsKey("job_id")) job_id = extras.getString("job_id");

            if (extras.containsKey("purpose")) {
                purpose = extras.getString("purpose");
                paymentNotes.setText(purpose);
            }
            if (extras.containsKey("CURRENCY")) {
                currency = extras.getString("CURRENCY");
            }
            // The payer line is filled only when both name and user id came in; otherwise the
            // layout's text stays.
            if (display_name != null && user_id != null)
                paymentFrom.setText("Request Payment From:" + display_name + " (ID#" + user_id + ")");
        }
        textViewCurrency.setText(currency);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessSubmit();
            }
        });

    }

    public void ShowErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("WARNING - OPERATION NOT PERFORMED!")
                .setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
                .setPositiveButton("Ok", null).show();

    }

    private void ProcessSubmit() {
        // With no connection, a warning dialog opens and the screen stays open so the user can
        // retry.
        if (globals.connected == 0) {
            ShowErrorDialog();
            return;
        }
        // This local purpose, read fresh from the notes box and cleaned, is what gets sent; the
        // field only prefills the box.
        String purpose = paymentNotes.getText().toString();
        purpose = globals.cleanString(purpose);

        String samount = paymentAmount.getText().toString().trim();

        if (samount.length() > 0) {
            // Text that is not a number, such as a lone ".", gives NaN.
            amount = globals.parseAmount(samount);
            // A zero, negative or NaN amount sends nothing, yet the screen still closes below.
            if (amount > 0) {
                JSONObject info = new JSONObject();
                try {

                    // "to" is the payer's user_id and "from" is this user. job_id and "to" are
                    // null if the extras lacked them, and JSONObject.put treats a null value as
                    // removing the key.
                    info.put("cmd", "RequestPartialPayment");
                    info.put("job_id", job_id);
                    info.put("from", globals.userID);
                    info.put("to", user_id);
                    info.put("amount", amount);
                    info.put("payment_reason", purpose);
                    String res = info.toString();
                    globals.ServiceSendToSocket(res);

                    // "Sent!" is shown right after the hand-off to the service, with no reply
                    // awaited.
                    Toast toast = Toast.makeText(getApplicationContext(), "Sent!", Toast.LENGTH_SHORT);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(30.0F);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } catch (Exception e) {
                    // A JSON error skips the toast, but the screen still closes below.
                    e.printStackTrace();
                }
            }
        }
        finish();
    }


}
