package com.weltanor.app.ninjaworkers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The program's start under Robolectric, the Android host: it brings up the stand-in server, runs
 * the launcher, MainActivity, with its runtime permissions granted at install, launches what the
 * app starts and writes a screenshot of each screen shown to target/screens, stopping where the
 * app waits for the user. Run by README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp
    {
    @Test
    public void start() throws Exception
        {
        StubServer server = new StubServer(new File("stubs/server"));
        int port = server.start(0);
        int httpPort = server.startHttp(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("WeltaNorPref", 0).edit().putString("serverIP", "127.0.0.1")
                .putInt("serverPort", port).putString("basePath", "http://127.0.0.1:" + httpPort + "/").commit();

        Host host = new Host(MainActivity.class);
        host.answerPermissions(true);
        host.settle();

        File folder = new File("target/screens");
        folder.mkdirs();
        for (int i = 0; i < host.shown.size(); i++)
            {
            Activity screen = host.shown.get(i);
            View view = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File(folder, (i + 1) + "-" + screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png))
                {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            System.out.println("Screen shown: " + png.getPath());
            }
        System.out.println("Waiting for the user on " + host.top().getClass().getSimpleName());
        server.stop();
        }
    }
