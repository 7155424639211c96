package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.find;
import static com.weltanor.app.ninjaworkers.TestSupport.tap;
import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.unnamed.b.atv.model.TreeNode;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HiringTest
    {
    Globals globals;
    ServiceController<MyService> service;
    final Locale locale = Locale.getDefault();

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
        Locale.setDefault(locale);
        if (service != null) service.destroy();
        globals.ServiceStop();
        TestSupport.server.stop();
        }

    static JSONObject offer(String offerID) throws Exception
        {
        return new JSONObject().put("cmd", "Employ").put("from", "101")
                .put("specs", new JSONObject().put("offerID", offerID).put("sp0", "House Cleaning").put("sc", 1)
                        .put("categoryType", "Home").put("details", "Two bedrooms").put("price", "40").put("priceType", "Per/Job")
                        .put("period", "Unknown").put("perMileType", "Standard").put("MinMileType", "No Minimum")
                        .put("MinTimeType", "No Minimum").put("range", "0").put("CURRENCY", "AUD"));
        }

    /** Opens the first row of the offer list, as the user taps its Detail button. */
    static void openFirstRow(Activity screen)
        {
        ListView list = screen.findViewById(R.id.listViewApplicants);
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDetail).performClick();
        }

    static String text(Activity screen, int id)
        {
        return ((TextView) screen.findViewById(id)).getText().toString();
        }

    /** Posts a Per/Job job for House Cleaning through JobCategory and Employ, with the given price. */
    static Employ fillInJob(Host host, String price)
        {
        Employ employ = (Employ) host.top();
        employ.findViewById(R.id.buttonPickCategory).performClick();
        host.settle();
        tap(host.top().getWindow().getDecorView(), "Home Services", "Cleaning", "House Cleaning");
        host.top().findViewById(R.id.buttonOK).performClick();
        host.settle();
        ((EditText) employ.findViewById(R.id.editTextDetails)).setText("Two bedrooms");
        ((Spinner) employ.findViewById(R.id.spinnerPay)).setSelection(1);
        ((EditText) employ.findViewById(R.id.editTextMiles)).setText("10");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) employ.findViewById(R.id.editTextPrice)).setText(price);
        return employ;
        }

    @Test
    public void skillsSavedOnUpdateSkillsComeBackCheckedWhenTheScreenOpensAgain() throws Exception
        {
        // Before the skills reply there is no tree yet: the user backs out of the wait and taps OK.
        UpdateSkills early = (UpdateSkills) new Host(UpdateSkills.class).top();
        ShadowDialog.getLatestDialog().cancel();
        early.findViewById(R.id.buttonOK).performClick();
        assertEquals("Please select at least 1 skill", ShadowToast.getTextOfLatestToast());

        service = TestSupport.loginAs("worker", "worker1");
        Host host = new Host(UpdateSkills.class);
        host.settle();
        View tree = host.top().findViewById(R.id.container);
        tap(tree, "Home Services", "Garden");
        TestSupport.node(tree, "Lawn Mowing").findViewById(R.id.node_selector).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextYears)).setText("3");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        host.top().findViewById(R.id.buttonOK).performClick();
        assertTrue(host.top().isFinishing());

        UpdateSkills again = (UpdateSkills) new Host(UpdateSkills.class).top();
        waitFor(() -> find(again.findViewById(R.id.container), "Home Services") != null);
        tap(again.findViewById(R.id.container), "Home Services", "Garden");
        assertTrue(((CheckBox) TestSupport.node(again.findViewById(R.id.container), "Lawn Mowing").findViewById(R.id.node_selector)).isChecked());
        String summary = text(again, R.id.textViewSkills);
        assertTrue(summary, summary.contains("Lawn Mowing 3 Years Experience") && summary.contains("House Cleaning 5 Years Experience"));
        }

    @Test
    public void aPostedJobOpensShowApplicantsAndReachesOnlyTheWorkerWithTheSkill() throws Exception
        {
        service = TestSupport.loginAs("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        TestSupport.Peer plumber = new TestSupport.Peer("plumber", "plumber1");
        Host host = new Host(Employ.class);
        Employ employ = fillInJob(host, "");
        employ.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("invalid price or distance(radius)", ShadowToast.getTextOfLatestToast());
        assertFalse(employ.isFinishing());
        worker.expectNo("Employ");

        ((EditText) employ.findViewById(R.id.editTextPrice)).setText("40");
        employ.findViewById(R.id.buttonSubmit).performClick();
        host.settle();
        assertTrue(host.top() instanceof ShowApplicants);
        JSONObject offer = worker.expect("Employ");
        assertEquals("101", offer.getString("from"));
        assertEquals("Erin Employer", offer.getJSONObject("profile").getString("display_name"));
        JSONObject specs = offer.getJSONObject("specs");
        assertEquals("House Cleaning", specs.getString("sp0"));
        assertEquals("40", specs.getString("price"));
        assertEquals("Per/Job", specs.getString("priceType"));
        assertEquals(globals.offerID, specs.getString("offerID"));
        plumber.expectNo("Employ");

        // Left within its first second, the screen gets no list afterwards.
        ActivityController<ShowApplicants> left = Robolectric.buildActivity(ShowApplicants.class).setup();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

    @Test
    public void anAttachmentWithNoFileNamePostsNoLink() throws Exception
        {
        service = TestSupport.loginAs("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        Host host = new Host(Employ.class);
        Employ employ = fillInJob(host, "40");
        employ.findViewById(R.id.buttonAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonImage).performClick();
        Intent picker = shadowOf(employ).getNextStartedActivityForResult().intent;
        // The gallery gives back an image its provider knows no name for.
        shadowOf(employ).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/7")));
        employ.findViewById(R.id.buttonSubmit).performClick();

        assertFalse(worker.expect("Employ").getJSONObject("specs").has("link"));
        }

    /** The employer peer posts the offer; the worker's app opens ApplyForJob listing it, and the user opens it. */
    static ApplyForJob offerShown(Host host, TestSupport.Peer employer, String offerID) throws Exception
        {
        employer.send(offer(offerID));
        waitFor(() ->
            {
            host.settle();
            return host.top() instanceof ApplyForJob && ((ListView) host.top().findViewById(R.id.listViewApplicants)).getCount() == 1;
            });
        ApplyForJob apply = (ApplyForJob) host.top();
        openFirstRow(apply);
        host.settle();
        return apply;
        }

    @Test
    public void anArrivingOfferOpensApplyForJobAndACounterOffersChangeAckClearsSending() throws Exception
        {
        Host host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        // The device, set to German, writes decimals with a comma, and stands at Wes's address.
        Locale.setDefault(Locale.GERMANY);
        globals.lastLocation = new Location("gps");
        globals.lastLocation.setLatitude(-33.8731);
        globals.lastLocation.setLongitude(151.2060);
        ApplyForJob apply = offerShown(host, employer, "offer-1");
        assertTrue(shadowOf((WebView) apply.findViewById(R.id.ivIcon)).getLastLoadData().data.contains("0.4 miles away"));
        assertEquals("40", text(apply, R.id.editTextPay));
        ((EditText) apply.findViewById(R.id.editTextPay)).setText(".");
        apply.findViewById(R.id.buttonApply).performClick();
        assertEquals("Invalid price!", ShadowToast.getTextOfLatestToast());
        employer.expectNo("ApplyForJob");
        ((EditText) apply.findViewById(R.id.editTextPay)).setText("40");
        apply.findViewById(R.id.buttonApply).performClick();
        JSONObject application = employer.expect("ApplyForJob");
        assertEquals("101", application.getString("to"));
        assertEquals("40", application.getJSONObject("specs").getString("price"));
        assertEquals("Waiting Response...", text(apply, R.id.buttonApply));

        // The employer answers with a counter-offer; the worker answers it with a change of its own.
        JSONObject counter = offer("offer-1").put("cmd", "NewOffer").put("to", "202").put("changeID", "c-1");
        counter.getJSONObject("specs").put("price", "35");
        employer.send(counter);
        assertEquals("c-1", employer.expect("ChangeAck").getString("changeID"));
        host.settle();
        ((EditText) apply.findViewById(R.id.editTextPay)).setText("38");
        apply.findViewById(R.id.buttonApply).performClick();
        JSONObject change = employer.expect("NewOffer");
        assertEquals("38", change.getJSONObject("specs").getString("price"));
        assertEquals("Sending...", text(apply, R.id.buttonApply));

        employer.send(new JSONObject().put("cmd", "ChangeAck").put("to", "202").put("changeID", change.getString("changeID")).put("offerID", "offer-1"));
        waitFor(() -> text(apply, R.id.buttonApply).equals("Waiting Response..."));
        }

    @Test
    public void aChangeNobodyAcknowledgesDropsTheOfferAndItsState() throws Exception
        {
        Host host = TestSupport.startApp("worker", "worker1");
        TestSupport.Peer employer = new TestSupport.Peer("employer", "employer1");
        ApplyForJob apply = offerShown(host, employer, "offer-2");
        apply.findViewById(R.id.buttonApply).performClick();
        employer.send(offer("offer-2").put("cmd", "NewOffer").put("to", "202").put("changeID", "c-2"));
        employer.expect("ChangeAck");
        host.settle();
        apply.findViewById(R.id.buttonApply).performClick();
        employer.expect("NewOffer");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Communication failed!! - cancelling job application", ShadowToast.getTextOfLatestToast());
        assertEquals(0, globals.rootList.size());

        // Offered again, the job can be applied for afresh.
        employer.send(offer("offer-2"));
        waitFor(() -> globals.rootList.size() == 1);
        host.settle();
        openFirstRow(apply);
        host.settle();
        assertEquals("Apply", text(apply, R.id.buttonApply));
        assertTrue(apply.findViewById(R.id.buttonApply).isEnabled());
        }

    /** The employer's app posts a job and the worker applies; returns ShowApplicants with the applicant's detail open. */
    ShowApplicants applicantShown(Host host, TestSupport.Peer worker, TestSupport.Peer plumber) throws Exception
        {
        Employ employ = fillInJob(host, "40");
        employ.findViewById(R.id.buttonSubmit).performClick();
        host.settle();
        ShowApplicants applicants = (ShowApplicants) host.top();
        JSONObject offer = worker.expect("Employ");
        // The worker's app applies with the offer's specs and its ETA.
        JSONObject application = new JSONObject().put("cmd", "ApplyForJob").put("to", "101").put("specs", offer.getJSONObject("specs").put("eta", "Unknown"));
        worker.send(application);
        waitFor(() -> globals.rootList.size() == 1);
        plumber.send(application);
        waitFor(() -> globals.rootList.size() == 2);
        assertEquals("Worker Applied: Pat Plumber", ShadowToast.getTextOfLatestToast());
        openFirstRow(applicants);
        host.settle();
        assertEquals("Wes Worker", text(applicants, R.id.textViewName));
        return applicants;
        }

    static void payTheFee(ShowApplicants applicants)
        {
        applicants.findViewById(R.id.buttonHire).performClick();
        applicants.getSupportFragmentManager().executePendingTransactions();
        Fragment pay = applicants.getSupportFragmentManager().findFragmentByTag("PaymentStripeFragment");
        PaymentTest.enterCard(pay.getView(), ((EditText) pay.getView().findViewById(R.id.editTextAmount)).getText().toString());
        }

    @Test
    public void hiringBehindTheServiceFeeMakesTheJobAndLeavingTellsTheOthersTheJobIsGone() throws Exception
        {
        service = TestSupport.loginAs("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        TestSupport.Peer plumber = new TestSupport.Peer("plumber", "plumber1");
        Host host = new Host(Employ.class);
        ShowApplicants applicants = applicantShown(host, worker, plumber);

        Stripe.setTestApproval(true);
        payTheFee(applicants);
        JSONObject hired = worker.expect("Hired");
        assertEquals("Hired", hired.getString("status"));
        assertEquals("101", hired.getString("boss_id"));
        assertEquals("Erin Employer", hired.getJSONObject("profile").getString("display_name"));
        waitFor(() -> globals.myWorkers.size() == 1);
        JSONObject job = (JSONObject) globals.myWorkers.get(hired.getString("job_id"));
        assertEquals("202", job.getString("user_id"));
        assertEquals(globals.offerID, globals.getSpecs(job).getString("offerID"));
        assertEquals("202", globals.hiredList.get(globals.offerID));

        host.settle();
        host.leave();
        assertEquals(globals.offerID, plumber.expect("JobGone").getString("offerID"));
        }

    @Test
    public void anUnpaidServiceFeeSendsNoHire() throws Exception
        {
        service = TestSupport.loginAs("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");
        TestSupport.Peer plumber = new TestSupport.Peer("plumber", "plumber1");
        ShowApplicants applicants = applicantShown(new Host(Employ.class), worker, plumber);

        payTheFee(applicants);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Payment error/declined: Your card was declined.", ShadowToast.getTextOfLatestToast());
        worker.expectNo("Hired");
        assertTrue(globals.myWorkers.isEmpty());
        }

    @Test
    public void theCategoryTreesKeepARevisitedFoldersChildrenUnderIt() throws Exception
        {
        globals.categories = "A=A:B:x;A=A:C:y;A=A:B:z";
        Host host = new Host(JobCategory.class);
        View folderB = tap(host.top().getWindow().getDecorView(), "A", "B");
        assertNotNull(find(folderB, "x"));
        assertNotNull(find(folderB, "z"));
        assertNull(find(tap(host.top().getWindow().getDecorView(), "C"), "z"));

        globals.profile = new JSONObject();
        UpdateSkills skills = (UpdateSkills) new Host(UpdateSkills.class).top();
        TreeNode c = skills.createMenu().getChildren().get(0).getChildren().get(1);
        assertEquals("C", ((IconTreeItemHolder.IconTreeItem) c.getValue()).text);
        assertEquals(1, c.getChildren().size());
        }

    @Test
    public void aPositionIsReadFromTheMessageElseItsProfileElseThereIsNone() throws Exception
        {
        assertEquals(-33.87, globals.GetPointFromJsonObject(new JSONObject("{\"lt\":\"-33.87\",\"ln\":\"151.2\"}")).latitude, 0);
        assertEquals(151.2, globals.GetPointFromJsonObject(new JSONObject("{\"profile\":{\"lt\":\"-33.87\",\"ln\":\"151.2\"}}")).longitude, 0);
        assertNull(globals.GetPointFromJsonObject(new JSONObject("{\"profile\":{\"user_id\":\"202\"}}")));
        }
    }
