package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
    {
    Globals globals;
    ServiceController<MyService> service;
    Login login;

    @Before
    public void setUp() throws Exception
        {
        globals = TestSupport.freshGlobals();
        TestSupport.startServer();
        // MainActivity starts the service before it opens Login.
        service = Robolectric.buildService(MyService.class).create();
        login = Robolectric.buildActivity(Login.class).setup().get();
        }

    @After
    public void tearDown() throws Exception
        {
        service.destroy();
        TestSupport.server.stop();
        }

    void logIn(String username, String password)
        {
        ((EditText) login.findViewById(R.id.editTextUserName)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        }

    @Test
    public void loggingInConnectsFetchesCategoriesAndSavesTheLogin() throws Exception
        {
        logIn("employer", "employer1");
        waitFor(() -> login.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, globals.connected);
        assertEquals(1, globals.loggedin);
        assertEquals("101", globals.userID);
        assertEquals("Erin Employer", globals.profile.getString("display_name"));
        assertEquals("Both", globals.mode);
        assertTrue(globals.categories.startsWith("Home=Home Services:Cleaning:House Cleaning;"));
        assertEquals("7", globals.categoriesVersion);
        assertTrue(login.getFileStreamPath("categories.txt").exists());
        SharedPreferences pref = login.getSharedPreferences("WeltaNorPref", 0);
        assertEquals("employer", pref.getString("un", null));
        assertEquals("employer1", pref.getString("pw", null));
        }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndReenablesTheForm() throws Exception
        {
        logIn("employer", "wrong-password");
        waitFor(() -> "Unknown user name or wrong password".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertFalse(login.isFinishing());
        assertEquals(0, globals.connected);
        }

    @Test
    public void aTooShortUserNameIsRefusedWithoutConnecting()
        {
        logIn("ab", "employer1");

        assertEquals("invalid username/password", ShadowToast.getTextOfLatestToast());
        assertTrue(((Button) login.findViewById(R.id.buttonLogin)).isEnabled());
        assertEquals(null, globals.client);
        }
    }
