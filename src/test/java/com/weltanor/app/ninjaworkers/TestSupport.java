package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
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
    static int port, httpPort;

    public static Globals freshGlobals() throws Exception
        {
        Constructor<Globals> constructor = Globals.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Globals.ourInstance = constructor.newInstance();
        return Globals.ourInstance;
        }

    /** Starts the stand-in server and its file server and points the app's settings at them. */
    public static void startServer() throws Exception
        {
        server = new StubServer(new File("stubs/server"));
        port = server.start(0);
        httpPort = server.startHttp(0);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("WeltaNorPref", 0).edit().putString("serverIP", "127.0.0.1").putInt("serverPort", port)
                .putString("basePath", "http://127.0.0.1:" + httpPort + "/").commit();
        }

    /** Logs the app in through MyService and fetches the categories, as Login does, and returns the service. */
    public static ServiceController<MyService> loginAs(String username, String password) throws Exception
        {
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        final Globals globals = Globals.getInstance();
        globals.pref = RuntimeEnvironment.getApplication().getSharedPreferences("WeltaNorPref", 0);
        globals.username = username;
        globals.password = password;
        globals.ServiceConnect();
        waitFor(() -> globals.connected == 1);
        globals.ServiceSendToSocket(new JSONObject().put("cmd", "GetCategories").put("from", globals.userID).toString());
        waitFor(() -> globals.categories != null);
        return service;
        }

    /** Starts the app from its launcher as a new user does: permissions, terms, then Login; returns on the map. */
    public static Host startApp(String username, String password) throws Exception
        {
        final Host host = new Host(MainActivity.class);
        final Activity main = host.top();
        host.answerPermissions(true);
        host.settle();
        host.top().findViewById(R.id.checkAgree).performClick();
        host.top().findViewById(R.id.buttonAgree).performClick();
        host.settle();
        ((EditText) host.top().findViewById(R.id.editTextUserName)).setText(username);
        ((EditText) host.top().findViewById(R.id.editTextPassword)).setText(password);
        host.top().findViewById(R.id.buttonLogin).performClick();
        waitFor(() ->
            {
            host.settle();
            return host.top() == main;
            });
        return host;
        }

    /** Chooses the drawer's item whose title starts so (in a submenu too), as the user taps it. */
    public static void drawer(MainActivity main, String title)
        {
        Menu menu = ((NavigationView) main.findViewById(R.id.shitstuff)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            {
            items.add(menu.getItem(i));
            for (int j = 0; menu.getItem(i).hasSubMenu() && j < menu.getItem(i).getSubMenu().size(); j++) items.add(menu.getItem(i).getSubMenu().getItem(j));
            }
        for (MenuItem item : items)
            {
            if (item.getTitle().toString().startsWith(title))
                {
                ((MenuItemImpl) item).invoke();
                return;
                }
            }
        fail("no drawer item " + title);
        }

    /** The view showing this text, searched from root. */
    public static View find(View root, String text)
        {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
            }
        return null;
        }

    /** The view of the tree node shown with this name under root: the one the user taps. */
    public static View node(View root, String name)
        {
        View node = find(root, name);
        if (node == null) fail("no node " + name);
        while (!node.hasOnClickListeners()) node = (View) node.getParent();
        return node;
        }

    /** Taps each named node of a tree in turn, as the user opens folders and picks a leaf; returns the last node's view. */
    public static View tap(View root, String... names)
        {
        View node = root;
        for (String name : names)
            {
            node = node(node, name);
            node.performClick();
            }
        return node;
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

        /** The next message with this cmd, skipping others, while the app runs. */
        public JSONObject expect(String cmd) throws Exception
            {
            final JSONObject[] next = new JSONObject[1];
            waitFor(() -> in.ready() && (next[0] = read()).getString("cmd").equals(cmd));
            return next[0];
            }

        /** Fails if a message with this cmd arrives within a second while the app runs. */
        public void expectNo(String cmd) throws Exception
            {
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end)
                {
                shadowOf(Looper.getMainLooper()).idle();
                if (in.ready() && read().getString("cmd").equals(cmd)) fail(cmd + " arrived");
                Thread.sleep(10);
                }
            }
        }
    }
