package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MySendImageAsyncTest
    {
    ServiceController<MyService> service;

    @After
    public void tearDown() throws Exception
        {
        service.destroy();
        TestSupport.server.stop();
        }

    @Test
    public void theChunksReachThePeerWholeWithTheRightCount() throws Exception
        {
        TestSupport.freshGlobals();
        TestSupport.startServer();
        service = TestSupport.loginAs("employer", "employer1");
        TestSupport.Peer worker = new TestSupport.Peer("worker", "worker1");

        // 1200 bytes encode to exactly 1600 characters: two chunks of 800.
        byte[] content = new byte[1200];
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File file = File.createTempFile("attachment", ".bin");
        Files.write(file.toPath(), content);
        new MySendImageAsync(Uri.fromFile(file), RuntimeEnvironment.getApplication(), "file", "attachment.bin", "bin",
                "application/octet-stream", "101", "202", "9", "Chat").execute();

        StringBuilder text = new StringBuilder();
        JSONObject first = worker.read();
        text.append(first.getString("text"));
        JSONObject second = worker.read();
        text.append(second.getString("text"));

        assertEquals(2, first.getInt("nchunk"));
        assertEquals(1, second.getInt("chunk"));
        assertEquals("101", second.getString("from"));
        assertArrayEquals(content, Base64.decode(text.toString(), Base64.URL_SAFE | Base64.NO_WRAP));
        }
    }
