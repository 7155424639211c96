package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
    {
    Globals globals;
    MainActivity main;
    TestSupport.Peer worker;

    @Before
    public void setUp() throws Exception
        {
        globals = TestSupport.freshGlobals();
        TestSupport.startServer();
        }

    @After
    public void tearDown() throws Exception
        {
        globals.ServiceStop();
        TestSupport.server.stop();
        }

    /** Erin's app on the map, with a House Cleaning job she hired Wes for in this state, and Wes as the peer. */
    void startWithJob(String status) throws Exception
        {
        JsonObject specs = new JsonObject();
        specs.addProperty("sp0", "House Cleaning");
        specs.addProperty("categoryType", "Home");
        specs.addProperty("pickUpLocation", "My Location");
        TestSupport.server.addJob("101", "202", specs).addProperty("status", status);
        main = (MainActivity) TestSupport.startApp("employer", "employer1").top();
        worker = new TestSupport.Peer("worker", "worker1");
        TestSupport.drawer(main, "1. Wes Worker (" + status + ")");
        }

    static String shown(WebView view)
        {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
        }

    void type(String text)
        {
        EditText input = main.findViewById(R.id.editChatInput);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }

    @Test
    public void aHiredContactGetsACannedMessageAndARing() throws Exception
        {
        startWithJob("Hired");
        assertEquals("Chatting with:Wes Worker", ((TextView) main.findViewById(R.id.textViewChattingWith)).getText().toString());
        // Typing waits for both to confirm the job; the canned messages do not.
        assertFalse(main.findViewById(R.id.editChatInput).isEnabled());
        main.findViewById(R.id.buttonCannedText).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSend).performClick();
        JSONObject canned = worker.expect("Chat");
        assertEquals("I am on my way", canned.getString("text"));
        assertEquals("1", canned.getString("job_id"));

        main.findViewById(R.id.buttonPhone).performClick();
        JSONObject ring = worker.expect("Ring");
        assertEquals("employer", ring.getString("name"));
        assertEquals("101", ring.getString("from"));
        }

    @Test
    public void aConfirmedContactChatsBothWaysAndGetsAnAttachmentItCanFetch() throws Exception
        {
        startWithJob("JobConfirmed");
        type("Is the gate code 1234?");
        assertEquals("Is the gate code 1234?", worker.expect("Chat").getString("text"));
        worker.send(new JSONObject().put("cmd", "Chat").put("to", "101").put("mode", "pm").put("text", "Yes, see you at ten"));
        waitFor(() -> shown(main.findViewById(R.id.textChatOutput)).contains("Yes, see you at ten"));

        Uri photo = Uri.parse("content://com.example.gallery/images/8");
        byte[] bytes = "the kitchen, photographed".getBytes("UTF-8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(bytes));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(photo, new BaseCursor()
            {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "kitchen.jpg"; }
            public void close() {}
            });
        main.findViewById(R.id.buttonAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonImage).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));

        String html = new String(Base64.decode(worker.expect("Chat").getString("link"), Base64.URL_SAFE), "UTF-8");
        String name = html.replaceAll(".*getFile\\.php\\?id=([^']*)'.*", "$1");
        assertTrue(name, name.startsWith("101-chat-") && name.endsWith(".jpg"));
        assertArrayEquals(bytes, new URL("http://127.0.0.1:" + TestSupport.httpPort + "/getFile.php?id=" + name).openStream().readAllBytes());
        }

    @Test
    public void theContactsMarkerFollowsItsPositionAndLocateAndNavigateUseIt() throws Exception
        {
        startWithJob("JobStarted");
        worker.send(new JSONObject().put("cmd", "pingOther2").put("to", "101").put("display_name", "Wes Worker").put("lt", "-33.88").put("ln", "151.21"));
        waitFor(() -> ((Marker) globals.markers.get("202")).getPosition().latitude == -33.88);
        LatLng moved = ((Marker) globals.markers.get("202")).getPosition();
        assertEquals(151.21, moved.longitude, 0);

        globals.map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        main.findViewById(R.id.imageButtonLocate).performClick();
        assertEquals(moved.latitude, globals.map.getCameraPosition().target.latitude, 0);

        main.findViewById(R.id.buttonNavigate).performClick();
        Intent navigate = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals("http://maps.google.com/maps?daddr=-33.88,151.21", navigate.getDataString());
        }

    @Test
    public void aChatWhileDisconnectedShowsTheConnectionLostDialogAndSendsNothing() throws Exception
        {
        startWithJob("JobConfirmed");
        globals.connected = 0;
        type("Running late");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        worker.expectNo("Chat");
        }
    }
