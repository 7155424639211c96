package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobFlowTest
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
        globals.ServiceStop();
        TestSupport.server.stop();
        }

    /** A House Cleaning job at 40 a job that Erin (101) hired Wes (202) for, in the given state, as the server keeps it. */
    static JsonObject job(String status)
        {
        JsonObject specs = new JsonObject();
        specs.addProperty("offerID", "offer-9");
        specs.addProperty("sp0", "House Cleaning");
        specs.addProperty("categoryType", "Home");
        specs.addProperty("price", "40");
        specs.addProperty("priceType", "Per/Job");
        specs.addProperty("CURRENCY", "AUD - Australian dollar Australia");
        JsonObject job = TestSupport.server.addJob("101", "202", specs);
        job.addProperty("status", status);
        if (status.equals("JobCompleted"))
            {
            job.addProperty("total", "52.50");
            job.addProperty("Balance", "52.50");
            }
        return job;
        }

    static String id(JsonObject job)
        {
        return job.get("job_id").getAsString();
        }

    /** A row of the screen's list as the list shows it. */
    static View row(Activity screen, int list, int position)
        {
        ListView view = screen.findViewById(list);
        return view.getAdapter().getView(position, null, view);
        }

    /** The first row of the screen's list whose view shows this button. */
    static View rowWith(Activity screen, int list, int button)
        {
        for (int i = 0; i < ((ListView) screen.findViewById(list)).getCount(); i++)
            {
            View row = row(screen, list, i);
            if (row.findViewById(button).getVisibility() == View.VISIBLE) return row;
            }
        return null;
        }

    void openManageJobs() throws Exception
        {
        host.top().findViewById(R.id.fabManage).performClick();
        host.showing(ManageJobs.class);
        }

    @Test
    public void bothConfirmationsMakeJobConfirmedAndTheWorkersStartBreakAndResumeReachTheEmployer() throws Exception
        {
        String jobId = id(job("Hired"));
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        employer.send(new JSONObject().put("cmd", "WaitingWorkerConfirm").put("job_id", jobId).put("to", "202"));
        assertEquals("WaitingWorkerConfirm", employer.expect("WaitingWorkerConfirm").getString("status"));
        host.showing(ManageJobs.class);

        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonConfirm).performClick();
        assertEquals("JobConfirmed", employer.expect("JobConfirmed").getString("status"));
        waitFor(() -> ((TextView) row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.textViewJobState)).getText().toString().startsWith("JobConfirmed"));

        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonStart).performClick();
        assertEquals(jobId, employer.expect("JobStarted").getString("job_id"));
        host.showing(MainActivity.class);
        openManageJobs();
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonOnBreak).performClick();
        employer.expect("OnBreak");
        host.settle();
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonResume).performClick();
        employer.expect("JobResumed");
        }

    @Test
    public void completingWithAnExpenseBillsItAndListsTheRatingAndTheCollection() throws Exception
        {
        String jobId = id(job("JobStarted"));
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        openManageJobs();
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonComplete).performClick();
        host.showing(Expense.class);
        ((EditText) host.top().findViewById(R.id.editText)).setText("12.50");
        ((EditText) host.top().findViewById(R.id.editTextPurpose)).setText("Parking");
        host.top().findViewById(R.id.buttonSubmit).performClick();

        JSONObject completed = employer.expect("JobCompleted");
        assertEquals("52.50", completed.getString("total"));
        assertEquals("Parking", completed.getString("purpose"));
        employer.expect("JobGiveRating");
        JSONObject toPay = employer.expect("JobPaymentToPay");
        assertEquals("52.50", toPay.getString("amount"));
        assertEquals(jobId, toPay.getString("job_id"));
        host.showing(ShowNotifications.class);
        assertNotNull(rowWith(host.top(), R.id.listViewApplicants, R.id.buttonSubmit));
        assertNotNull(rowWith(host.top(), R.id.listViewApplicants, R.id.buttonMarkPaid));
        }

    @Test
    public void payingFromTheNotificationLowersTheBalanceOnlyWhenTheCardIsApproved() throws Exception
        {
        JsonObject job = job("JobCompleted");
        host = TestSupport.startApp("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        worker.send(new JSONObject().put("cmd", "RequestPayment").put("job_id", id(job)).put("to", "101"));
        host.showing(ShowNotifications.class);
        rowWith(host.top(), R.id.listViewApplicants, R.id.buttonPay).findViewById(R.id.buttonPay).performClick();
        host.showing(AskPaymentMethod.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStripe).performClick();
        host.showing(PaymentStripe.class);
        assertEquals("52.50", ((EditText) host.top().findViewById(R.id.editTextAmount)).getText().toString());

        PaymentTest.enterCard(host.top().getWindow().getDecorView(), "20.00");
        worker.expectNo("JobPaymentNotification");
        assertEquals("52.50", job.get("Balance").getAsString());

        Stripe.setTestApproval(true);
        PaymentTest.enterCard(host.top().getWindow().getDecorView(), "20.00");
        assertEquals("20.00", worker.expect("JobPaymentNotification").getString("amount"));
        waitFor(() -> "32.50".equals(globals.GetJSONString(globals.getJobObject(id(job)), "Balance", "")));
        assertEquals("32.50", job.get("Balance").getAsString());
        }

    @Test
    public void aRatingChangesTheOtherUsersAverageAndThePaidJobGoesOnceBothRated() throws Exception
        {
        String jobId = id(job("JobStarted"));
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        employer.send(new JSONObject().put("cmd", "JobCompleted").put("job_id", jobId).put("to", "202").put("expense", "0"));
        host.showing(ShowNotifications.class);
        View rate = rowWith(host.top(), R.id.listViewApplicants, R.id.buttonSubmit);
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        ((RatingBar) rate.findViewById(R.id.ratingBarSafety)).setRating(4);
        ((EditText) rate.findViewById(R.id.editTextComment)).setText("Clear instructions");
        rate.findViewById(R.id.buttonSubmit).performClick();

        JsonObject erin = TestSupport.server.accountOf("101").getAsJsonObject("profile");
        waitFor(() -> erin.get("nrating").getAsString().equals("3"));
        assertEquals("4.0", erin.get("rating").getAsString());
        assertEquals("4.67", erin.get("safety").getAsString());
        assertEquals("Wes Worker", erin.getAsJsonArray("comments").get(0).getAsJsonObject().get("rated_by_name").getAsString());

        host.showing(MainActivity.class);
        host.top().findViewById(R.id.fabNotifications).performClick();
        host.showing(ShowNotifications.class);
        rowWith(host.top(), R.id.listViewApplicants, R.id.buttonMarkPaid).findViewById(R.id.buttonMarkPaid).performClick();
        employer.expect("JobPaymentNotification");
        assertTrue(TestSupport.server.jobs.containsKey(jobId));
        employer.send(new JSONObject().put("cmd", "Rating").put("job_id", jobId).put("to", "202").put("rating", "5").put("safety", "5"));
        waitFor(() -> !TestSupport.server.jobs.containsKey(jobId));
        }

    @Test
    public void aPartialPaymentAskedForReachesTheEmployer() throws Exception
        {
        String jobId = id(job("JobStarted"));
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        openManageJobs();
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonPartialPayment).performClick();
        host.showing(AskPartialPayment.class);
        ((EditText) host.top().findViewById(R.id.editTextAmount)).setText("15");
        ((EditText) host.top().findViewById(R.id.editTextNotes)).setText("Materials");
        host.top().findViewById(R.id.buttonSubmit).performClick();

        JSONObject request = employer.expect("JobPartialPaymentRequested");
        assertEquals(jobId, request.getString("job_id"));
        assertEquals(15, request.getDouble("amount"), 0);
        assertEquals("Materials", request.getString("payment_reason"));
        }

    @Test
    public void showOpenPaymentsListsTheUnpaidJobAndPaysItEvenWithoutSpecs() throws Exception
        {
        JsonObject job = job("JobCompleted");
        job.remove("specs");
        host = TestSupport.startApp("employer", "employer1");
        TestSupport.drawer((MainActivity) host.top(), "Show Open Payments");
        host.showing(ShowNotifications.class);
        View pay = rowWith(host.top(), R.id.listViewApplicants, R.id.buttonPay);
        assertEquals(id(job), globals.GetJsonObject(globals.GetJSONString((JSONObject) globals.eventsExisting.get(0), "data")).getString("job_id"));
        pay.findViewById(R.id.buttonPay).performClick();
        host.showing(AskPaymentMethod.class);
        }

    @Test
    public void aJobTransferredToAFleetMemberReachesItAsHired() throws Exception
        {
        String jobId = id(job("Hired"));
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer helper = new TestSupport.Peer("helper", "helper1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        assertEquals(1, globals.myFleet.length());
        openManageJobs();
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonTransfer).performClick();
        host.showing(TransferJob.class);
        row(host.top(), R.id.listViewApplicants, 0).findViewById(R.id.buttonTransfer).performClick();

        JSONObject hired = helper.expect("Hired");
        assertEquals(jobId, hired.getString("job_id"));
        assertEquals("404", hired.getString("user_id"));
        assertEquals("Hal Helper", employer.expect("JobsUpdate").getJSONObject("profile").getString("display_name"));
        waitFor(() -> !globals.myClients.containsKey(jobId));
        JSONObject member = globals.myFleet.getJSONObject(0);
        assertEquals("404", globals.FindJob(member.getJSONArray("jobs"), jobId).getString("user_id"));

        helper.send(new JSONObject().put("cmd", "WaitingEmployerConfirm").put("job_id", jobId).put("to", "101"));
        waitFor(() -> "WaitingEmployerConfirm".equals(globals.FindJob(member.getJSONArray("jobs"), jobId).getString("status")));
        host.showing(MainActivity.class);
        openManageJobs();
        assertTrue(((TextView) row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.textViewJobState)).getText().toString().startsWith("WaitingEmployerConfirm"));
        }

    @Test
    public void aStatusChangeWhileDisconnectedShowsTheConnectionLostDialogAndSendsNothing() throws Exception
        {
        job("Hired");
        host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        openManageJobs();
        globals.connected = 0;
        row(host.top(), R.id.listViewManageJobs, 0).findViewById(R.id.buttonConfirm).performClick();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        employer.expectNo("WaitingEmployerConfirm");
        assertFalse(globals.myClients.isEmpty());
        }
    }
