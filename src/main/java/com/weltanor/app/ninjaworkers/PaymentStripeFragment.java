package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Pays another user: shows whom and how much (editable), takes the card, sends MakePayment over
 * the socket and waits up to 60 s for the JobPaymentNotification with the same verifyID and
 * job_id. Its arguments are the payment screens' extras (amount, display_name, user_id, job_id,
 * CURRENCY, purpose, tip, STRIPE_CUSTOMER_ID); a "hire" message among them is sent only once the
 * payment succeeded. With the argument "method" "paypal" the payment goes through PayPal instead.
 */
public class PaymentStripeFragment extends Fragment
    {
    Globals globals = Globals.getInstance();

    TextView paymentTo, paymentNeeded, textViewCurrency;
    EditText paymentAmount, paymentNotes;
    CardInputWidget mCardInputWidget;
    Button buttonSubmit;

    Bundle args;
    String method, currency, verifyID = null;
    boolean paymentPending = false;
    ProgressDialog pd = null;
    Handler handler = new Handler(Looper.getMainLooper());

    String stripeKey = "YOUR_STRIPE_PUBLISHABLE_KEY";
    int paypalRequestCode = 999;

    Runnable noResponse = new Runnable()
        {
        public void run()
            {
            paymentPending = false;
            hideProgress();
            ShowToast("No response from servers??? Please try again");
            }
        };

    public PaymentStripeFragment()
        {
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View view = inflater.inflate(R.layout.fragment_payment_stripe, container, false);
        paymentTo = (TextView) view.findViewById(R.id.textViewPaymentTo);
        paymentNeeded = (TextView) view.findViewById(R.id.textViewAmountNeeded);
        paymentAmount = (EditText) view.findViewById(R.id.editTextAmount);
        paymentNotes = (EditText) view.findViewById(R.id.editTextNotes);
        textViewCurrency = (TextView) view.findViewById(R.id.textViewCurrency);
        mCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        buttonSubmit = (Button) view.findViewById(R.id.buttonSubmit);

        args = getArguments() != null ? getArguments() : new Bundle();
        method = args.getString("method", "stripe");
        currency = args.getString("CURRENCY", "USD - United States dollar United States");
        String samount = args.getString("amount");
        if (args.containsKey("display_name") && args.containsKey("user_id"))
            {
            paymentTo.setText("Pay To:" + args.getString("display_name") + " (ID#" + args.getString("user_id") + ")");
            }
        paymentNeeded.setText(samount != null ? "Amount Requested:" + samount : "");
        paymentAmount.setText(samount != null ? samount : "0.0");
        paymentNotes.setText(args.getString("purpose", ""));
        textViewCurrency.setText(currency);
        mCardInputWidget.setVisibility(method.equals("paypal") ? View.GONE : View.VISIBLE);

        buttonSubmit.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View v)
                {
                ProcessSubmit();
                }
            });
        return view;
        }

    @Override
    public void onStart()
        {
        super.onStart();
        getActivity().registerReceiver(myStartedServiceReceiver, new IntentFilter("to.activity"), MyService.EVENTS_PERMISSION, null);
        }

    @Override
    public void onStop()
        {
        super.onStop();
        getActivity().unregisterReceiver(myStartedServiceReceiver);
        }

    public void ShowErrorDialog()
        {
        new AlertDialog.Builder(getActivity())
                .setTitle(globals.errorTitle)
                .setMessage(globals.errorDisconnected)
                .setPositiveButton("Ok", null).show();
        }

    void ProcessSubmit()
        {
        if (paymentPending) return;
        if (globals.connected == 0)
            {
            ShowErrorDialog();
            return;
            }
        if (method.equals("paypal"))
            {
            PayPalPayment payment = new PayPalPayment(new BigDecimal(paymentAmount.getText().toString().trim()),
                    globals.getCurrencyCode(currency), paymentNotes.getText().toString(), PayPalPayment.PAYMENT_INTENT_SALE);
            startActivityForResult(new Intent(getActivity(), PaymentActivity.class).putExtra(PaymentActivity.EXTRA_PAYMENT, payment), paypalRequestCode);
            return;
            }
        Card card = mCardInputWidget.getCard();
        if (card == null)
            {
            ShowToast("Invalid card: please check the card details");
            return;
            }
        paymentPending = true;
        new Stripe(getActivity(), stripeKey).createToken(card, new TokenCallback()
            {
            public void onSuccess(Token token)
                {
                try
                    {
                    SendPayment(new JSONObject().put("id", token.getId()));
                    }
                catch (Exception e)
                    {e.printStackTrace();}
                }

            public void onError(Exception error)
                {
                paymentPending = false;
                ShowToast("Payment error/declined: " + error.getMessage());
                }
            });
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode != paypalRequestCode) return;
        if (resultCode == Activity.RESULT_OK)
            {
            PaymentConfirmation confirm = (PaymentConfirmation) data.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
            SendPayment(confirm.toJSONObject());
            }
        else
            {
            ShowToast("Payment Cancelled");
            }
        }

    void SendPayment(JSONObject token)
        {
        try
            {
            verifyID = UUID.randomUUID().toString();
            JSONObject info = new JSONObject();
            info.put("cmd", "MakePayment");
            info.put("to", args.getString("user_id"));
            info.put("job_id", args.getString("job_id"));
            info.put("from", globals.userID);
            info.put("purpose", globals.cleanString(paymentNotes.getText().toString()));
            info.put("method", method);
            info.put("token", token);
            info.put("amount", paymentAmount.getText().toString().trim());
            info.put("currency", globals.getCurrencyCode(currency));
            info.put("verifyID", verifyID);
            if (args.containsKey("tip")) info.put("tip", args.getString("tip"));
            if (args.containsKey("STRIPE_CUSTOMER_ID")) info.put("customer", args.getString("STRIPE_CUSTOMER_ID"));
            globals.ServiceSendToSocket(info.toString());

            paymentPending = true;
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please Wait!");
            pd.show();
            handler.postDelayed(noResponse, 60000);
            }
        catch (Exception e)
            {e.printStackTrace();}
        }

    void hideProgress()
        {
        if (pd != null)
            {
            pd.dismiss();
            pd = null;
            }
        }

    void ShowToast(String message)
        {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
        ViewGroup group = (ViewGroup) toast.getView();
        TextView messageTextView = (TextView) group.getChildAt(0);
        messageTextView.setTextSize(globals.TOAST_SIZE);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        }

    // The payment went through: the hire it was for is sent and its applicant waits for the answer.
    void Hire(String hire) throws Exception
        {
        globals.ServiceSendToSocket(hire);
        if (getActivity() instanceof Globals.JobOfferInterface)
            {
            JSONObject jo = new JSONObject(hire);
            String offerID = globals.getSpecs(jo).getString("offerID");
            HashMap<String, Object> states = ((Globals.JobOfferInterface) getActivity()).GetStates();
            HashMap<String, Object> gState = states.containsKey(offerID) ? (HashMap<String, Object>) states.get(offerID) : new HashMap<String, Object>();
            HashMap<String, Object> myState = gState.containsKey(jo.getString("to")) ? (HashMap<String, Object>) gState.get(jo.getString("to")) : new HashMap<String, Object>();
            myState.put("pending", "true");
            gState.put(jo.getString("to"), myState);
            states.put(offerID, gState);
            }
        }

    void close()
        {
        if (getActivity() instanceof PaymentStripe)
            {
            getActivity().finish();
            }
        else
            {
            getFragmentManager().popBackStack();
            }
        }

    private BroadcastReceiver myStartedServiceReceiver = new BroadcastReceiver()
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            JSONObject socketJsonData = globals.GetJsonObject(intent.getStringExtra("datafromSvc"));
            if (socketJsonData == null || !"JobPaymentNotification".equals(globals.GetJSONString(socketJsonData, "event"))) return;
            JSONObject info = globals.GetJsonObject(globals.GetJSONString(socketJsonData, "data"));
            if (info == null || verifyID == null || !verifyID.equals(globals.GetJSONString(info, "verifyID", ""))
                    || !globals.GetJSONString(info, "job_id", "").equals(args.getString("job_id"))) return;

            handler.removeCallbacks(noResponse);
            hideProgress();
            paymentPending = false;
            verifyID = null;
            String res = globals.GetJSONString(info, "result", "");
            if (!res.equals("success") && !res.equals("approved"))
                {
                ShowToast("Payment did not verify: Please try using a different card.");
                return;
                }
            ShowToast("Payment verification successful!");
            try
                {
                if (args.containsKey("hire")) Hire(args.getString("hire"));
                }
            catch (Exception e)
                {e.printStackTrace();}
            close();
            }
        };
    }
