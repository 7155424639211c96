package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.StubServer;

/** Shared set-up: a fresh Globals, the stand-in server on loopback, and waiting on the main looper. */
public class TestSupport
    {
    public static StubServer server;
    static int port;

    public static Globals freshGlobals() throws Exception
        {
        Constructor<Globals> constructor = Globals.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Globals.ourInstance = constructor.newInstance();
        return Globals.ourInstance;
        }

    /** Starts the stand-in server and points the app's server setting at it. */
    public static void startServer() throws Exception
        {
        server = new StubServer(new File("stubs/server"));
        port = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("WeltaNorPref", 0).edit()
                .putString("serverIP", "127.0.0.1").putInt("serverPort", port).commit();
        }

    /** Logs the app in through MyService, as Login does, and returns the service. */
    public static ServiceController<MyService> loginAs(String username, String password) throws Exception
        {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        final Globals globals = Globals.getInstance();
        globals.username = username;
        globals.password = password;
        globals.ServiceConnect();
        waitFor(() -> globals.connected == 1);
        return service;
        }

    /** Runs the main looper until the condition holds, as Android would while the app waits. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
        {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
            {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            }
        }
    
    /** The other party of a job, played by a plain client speaking the app's JSON lines to the server. */
    public static class Peer
        {
        final Socket socket;
        final BufferedReader in;

        public Peer(String username, String password) throws Exception
            {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            send(new JSONObject().put("cmd", "Login").put("username", username).put("password", password));
            read();
            }

        public void send(JSONObject message) throws Exception
            {
            OutputStream out = socket.getOutputStream();
            out.write((message + "\n").getBytes("UTF-8"));
            out.flush();
            }

        public JSONObject read() throws Exception
            {
            return new JSONObject(in.readLine());
            }
        }
    }
