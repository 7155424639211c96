package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braintreepayments.api.dropin.DropInActivity;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
    {
    ServiceController<MyService> service;
    TestSupport.Peer worker;

    @Before
    public void setUp() throws Exception
        {
        TestSupport.freshGlobals();
        TestSupport.startServer();
        service = TestSupport.loginAs("employer", "employer1");
        worker = new TestSupport.Peer("worker", "worker1");
        }

    @After
    public void tearDown() throws Exception
        {
        Stripe.setTestApproval(false);
        DropInActivity.setTestApproval(false);
        service.destroy();
        TestSupport.server.stop();
        }

    static Bundle extras()
        {
        Bundle extras = new Bundle();
        extras.putString("amount", "20.00");
        extras.putString("display_name", "Wes Worker");
        extras.putString("user_id", "202");
        extras.putString("job_id", "9");
        extras.putString("CURRENCY", "AUD - Australian dollar Australia");
        extras.putString("purpose", "House Cleaning");
        return extras;
        }

    static void enterCard(android.view.View screen, String amount)
        {
        ((EditText) screen.findViewById(R.id.editTextAmount)).setText(amount);
        LinearLayout card = screen.findViewById(R.id.card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4242424242424242");
        screen.findViewById(R.id.buttonSubmit).performClick();
        }

    @Test
    public void anApprovedCardPaysTheEditedAmountAndClosesOnTheServersSuccess() throws Exception
        {
        Stripe.setTestApproval(true);
        final PaymentStripe screen = Robolectric.buildActivity(PaymentStripe.class, new Intent().putExtras(extras())).setup().get();
        assertEquals("Pay To:Wes Worker (ID#202)", ((android.widget.TextView) screen.findViewById(R.id.textViewPaymentTo)).getText().toString());
        enterCard(screen.getWindow().getDecorView(), "25.50");

        JSONObject notice = worker.read();
        assertEquals("JobPaymentNotification", notice.getString("cmd"));
        assertEquals("25.50", notice.getString("amount"));
        waitFor(() -> screen.isFinishing());
        assertEquals("Payment verification successful!", ShadowToast.getTextOfLatestToast());
        }

    @Test
    public void theDropInPaysTheEditedAmount() throws Exception
        {
        DropInActivity.setTestApproval(true);
        PaymentBrainTree screen = Robolectric.buildActivity(PaymentBrainTree.class, new Intent().putExtras(extras())).setup().get();
        ((EditText) screen.findViewById(R.id.editTextAmount)).setText("25.50");
        screen.findViewById(R.id.buttonSubmit).performClick();
        Intent dropIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        DropInActivity approved = Robolectric.buildActivity(DropInActivity.class, dropIn).setup().get();
        shadowOf(screen).receiveResult(dropIn, shadowOf(approved).getResultCode(), shadowOf(approved).getResultIntent());

        assertEquals("25.50", worker.read().getString("amount"));
        }

    @Test
    public void aDeclinedCardPaysNothingAndStays() throws Exception
        {
        PaymentStripe screen = Robolectric.buildActivity(PaymentStripe.class, new Intent().putExtras(extras())).setup().get();
        enterCard(screen.getWindow().getDecorView(), "20.00");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Payment error/declined: Your card was declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        }

    @Test
    public void offlineShowsTheConnectionLostDialog() throws Exception
        {
        Globals.getInstance().connected = 0;
        PaymentStripe screen = Robolectric.buildActivity(PaymentStripe.class, new Intent().putExtras(extras())).setup().get();
        enterCard(screen.getWindow().getDecorView(), "20.00");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        }

    @Test
    public void askPaymentMethodOpensTheCardScreenWithEveryExtra()
        {
        Robolectric.buildActivity(AskPaymentMethod.class, new Intent().putExtras(extras())).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStripe).performClick();

        Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentStripe.class.getName(), next.getComponent().getClassName());
        for (String key : extras().keySet()) assertEquals(extras().getString(key), next.getStringExtra(key));
        }

    @Test
    public void askPartialPaymentSendsTheAmountAndNothingForAnEmptyZeroOrDotAmount() throws Exception
        {
        // The app's user works job for the peer.
        String jobId = TestSupport.server.addJob("202", "101", new com.google.gson.JsonObject()).get("job_id").getAsString();
        Bundle request = extras();
        request.putString("job_id", jobId);
        for (String amount : new String[] {"", "0", ".", "12.5"})
            {
            AskPartialPayment screen = Robolectric.buildActivity(AskPartialPayment.class, new Intent().putExtras(request)).setup().get();
            ((EditText) screen.findViewById(R.id.editTextAmount)).setText(amount);
            screen.findViewById(R.id.buttonSubmit).performClick();
            assertTrue(screen.isFinishing());
            }
        JSONObject requested = worker.read();
        assertEquals("JobPartialPaymentRequested", requested.getString("cmd"));
        assertEquals(12.5, requested.getDouble("amount"), 0);
        assertEquals(jobId, requested.getString("job_id"));
        }
    }
