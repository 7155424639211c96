package com.weltanor.app.ninjaworkers;

import static com.weltanor.app.ninjaworkers.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadToServerHTTPTest
    {
    Application context = RuntimeEnvironment.getApplication();
    Uri picked = Uri.parse("content://media/external/images/media/7");
    byte[] content = "a picked photo\u0000\u00ff with bytes".getBytes();
    List<String> completed = new ArrayList<>();

    @Before
    public void setUp() throws Exception
        {
        TestSupport.freshGlobals();
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(content));
        }

    void upload(int port) throws Exception
        {
        context.getSharedPreferences("WeltaNorPref", 0).edit().putString("basePath", "http://127.0.0.1:" + port + "/").commit();
        new UploadToServerHTTP(picked, context, "image", "101-chat-1234.jpg", response -> completed.add(response)).execute();
        }

    @Test
    public void anUploadArrivesWholeAndCanBeFetchedBack() throws Exception
        {
        StubServer server = new StubServer(new File("stubs/server"));
        int port = server.startHttp(0);
        upload(port);
        waitFor(() -> completed.size() == 1);

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/getFile.php?id=101-chat-1234.jpg").openConnection();
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(content, get.getInputStream().readAllBytes());
        assertEquals("101-chat-1234.jpg", completed.get(0));
        server.stop();
        }

    @Test
    public void anUploadWhereNothingListensCallsNothing() throws Exception
        {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        upload(port);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Upload failed, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, completed.size());
        }
    }
