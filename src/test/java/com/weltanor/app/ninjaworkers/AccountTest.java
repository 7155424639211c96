package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
    {
    Globals globals;
    Host host;

    @Before
    public void setUp() throws Exception
        {
        globals = TestSupport.freshGlobals();
        TestSupport.startServer();
        }

    @After
    public void tearDown() throws Exception
        {
        Stripe.setTestApproval(false);
        Globals.getInstance().ServiceStop();
        TestSupport.server.stop();
        }

    void open(String drawerItem, Class<? extends Activity> screen) throws Exception
        {
        TestSupport.drawer((MainActivity) host.top(), drawerItem);
        host.showing(screen);
        }

    JsonObject account(String userId)
        {
        return TestSupport.server.accountOf(userId);
        }

    ListView list()
        {
        return host.top().findViewById(R.id.listViewApplicants);
        }

    @Test
    public void hireModeAndRatesAreSavedToTheServerAndBackAtTheNextLogin() throws Exception
        {
        host = TestSupport.startApp("employer", "employer1");
        open("Settings", Setup.class);
        assertEquals("Both", ((Spinner) host.top().findViewById(R.id.spinnerJobMode)).getSelectedItem());
        assertEquals("AUD", ((TextView) host.top().findViewById(R.id.textViewCurrency)).getText().toString());
        ((Spinner) host.top().findViewById(R.id.spinnerHireMode)).setSelection(0);
        host.top().findViewById(R.id.buttonSetHireMode).performClick();
        host.settle();
        open("Settings", Setup.class);
        ((Spinner) host.top().findViewById(R.id.spinnerPay)).setSelection(1);
        ((EditText) host.top().findViewById(R.id.editTextPrice)).setText("35");
        host.top().findViewById(R.id.buttonSetRates).performClick();
        waitFor(() -> account("101").get("Default").getAsString().contains("35"));
        assertEquals("Multiple", account("101").get("HireMode").getAsString());

        // The next session starts afresh and takes its settings from the server.
        Globals.getInstance().ServiceStop();
        globals = TestSupport.freshGlobals();
        host = TestSupport.startApp("employer", "employer1");
        open("Settings", Setup.class);
        assertEquals("Multiple", ((Spinner) host.top().findViewById(R.id.spinnerHireMode)).getSelectedItem());
        assertEquals("Per/Job", ((Spinner) host.top().findViewById(R.id.spinnerPay)).getSelectedItem());
        assertEquals("35", ((EditText) host.top().findViewById(R.id.editTextPrice)).getText().toString());
        }

    @Test
    public void settingsOpenSkillsAndRunTheCardCheckForThePaymentMethod() throws Exception
        {
        host = TestSupport.startApp("worker", "worker1");
        open("Settings", Setup.class);
        host.top().findViewById(R.id.buttonSkills).performClick();
        host.settle();
        assertTrue(host.top() instanceof UpdateSkills);

        host.top().onBackPressed();
        host.settle();
        open("Settings", Setup.class);
        host.top().findViewById(R.id.buttonPaymentMethod).performClick();
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStripe).performClick();
        host.settle();
        PaymentStripe card = (PaymentStripe) host.top();
        assertEquals("0.50", ((EditText) card.findViewById(R.id.editTextAmount)).getText().toString());
        Stripe.setTestApproval(true);
        PaymentTest.enterCard(card.getWindow().getDecorView(), "0.50");
        waitFor(() -> card.isFinishing());
        assertEquals("Payment verification successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestSupport.server.payments.get("0").size());
        }

    @Test
    public void exitForgetsThePasswordAndStopsTheService() throws Exception
        {
        host = TestSupport.startApp("worker", "worker1");
        open("Settings", Setup.class);
        host.top().findViewById(R.id.buttonExit).performClick();

        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("WeltaNorPref", 0).getString("pw", null));
        assertEquals(0, globals.connected);
        waitFor(() -> !TestSupport.server.online.containsKey("202"));
        }

    @Test
    public void favouritesAreAddedByIdListedAndRemoved() throws Exception
        {
        host = TestSupport.startApp("employer", "employer1");
        open("Favorites", ManageFavs.class);
        host.top().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Please enter the ID of the user you want to add", ShadowToast.getTextOfLatestToast());
        ((EditText) host.top().findViewById(R.id.editTextID)).setText("999");
        host.top().findViewById(R.id.buttonAdd).performClick();
        host.settle();
        assertEquals(0, list().getCount());
        assertEquals("{}", account("101").get("Default").getAsString());

        ((EditText) host.top().findViewById(R.id.editTextID)).setText("202");
        host.top().findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> list().getCount() == 1);
        assertTrue(account("101").get("Default").getAsString().contains("\"202\""));
        assertEquals("Wes Worker(202)", ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.txt_lan)).getText().toString());

        list().getAdapter().getView(0, null, list()).findViewById(R.id.buttonDelete).performClick();
        waitFor(() -> list().getCount() == 0);
        assertFalse(account("101").get("Default").getAsString().contains("\"202\""));
        }

    @Test
    public void reHireListsTheWorkersHiredBeforeAndPostsTheJobToTheChosenOneOnly() throws Exception
        {
        TestSupport.server.addJob("101", "202", new JsonObject());
        TestSupport.server.addJob("101", "303", new JsonObject());
        host = TestSupport.startApp("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        TestSupport.Peer plumber = new TestSupport.Peer("plumber", "plumber1");
        open("Re-Hire", ReHire.class);
        waitFor(() -> list().getCount() == 2);
        // The plumber has no rating yet.
        list().getAdapter().getView(1, null, list()).findViewById(R.id.buttonReHire).performClick();
        host.settle();
        Employ employ = (Employ) host.top();
        assertEquals("Re-Hire:Pat Plumber", ((TextView) employ.findViewById(R.id.textViewHireTitle)).getText().toString());
        HiringTest.fillInJob(host, "40");
        employ.findViewById(R.id.buttonSubmit).performClick();

        JSONObject offer = plumber.expect("Employ");
        assertEquals("303", offer.getString("to"));
        assertEquals("0", offer.getJSONObject("specs").getString("range"));
        worker.expectNo("Employ");
        }
    }
