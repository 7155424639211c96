package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest
    {
    @After
    public void tearDown() throws Exception
        {
        Globals.getInstance().ServiceStop();
        TestSupport.server.stop();
        }

    @Test
    public void aNewUserIsAskedForPermissionsTermsAndLoginAndReturnsToTheMap() throws Exception
        {
        final Globals globals = TestSupport.freshGlobals();
        TestSupport.startServer();
        final Host host = new Host(MainActivity.class);
        final MainActivity main = (MainActivity) host.top();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        host.answerPermissions(true);
        host.settle();
        Disclaimer disclaimer = (Disclaimer) host.top();
        disclaimer.findViewById(R.id.checkAgree).performClick();
        disclaimer.findViewById(R.id.buttonAgree).performClick();

        // MainActivity starts the service, waits for it to be ready, then opens Login.
        host.settle();
        assertEquals(1, globals.serviceReady);
        Login login = (Login) host.top();
        ((EditText) login.findViewById(R.id.editTextUserName)).setText("worker");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("worker1");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() ->
            {
            host.settle();
            return host.top() == main;
            });

        assertEquals("202", globals.userID);
        assertEquals(main, globals.clientCallback);
        Menu menu = ((NavigationView) main.findViewById(R.id.shitstuff)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertTrue(titles.containsAll(Arrays.asList("Help", "Settings", "Favorites", "Re-Hire", "My Bookings", "Show Open Payments")));
        }
    }
