package com.weltanor.app.ninjaworkers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of running the app under Robolectric, as Android would do it: it launches each
 * activity and service the app starts, pausing and stopping the screen it covers, hands a finished
 * screen's result back to the screen that asked for it and brings that screen back to the front,
 * and finishes loading the web pages the screens open.
 */
public class Host
    {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Screen> screens = new ArrayList<>();   // the back stack, top last
    public final List<Activity> shown = new ArrayList<>();

    static class Screen
        {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
        boolean stopped;
        }

    public Host(Class<? extends Activity> launcher)
        {
        show(new Intent(app, launcher), -1);
        }

    public Activity top()
        {
        return screens.get(screens.size() - 1).controller.get();
        }

    void show(Intent intent, int requestCode)
        {
        try
            {
            // CLEAR_TOP: the screen asked for and every screen above it go, and it is made anew.
            for (int i = screens.size() - 1; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i >= 0; i--)
                {
                if (!screens.get(i).intent.getComponent().equals(intent.getComponent())) continue;
                while (screens.size() > i)
                    {
                    Screen gone = screens.remove(screens.size() - 1);
                    if (!gone.stopped) gone.controller.pause().stop();
                    gone.controller.destroy();
                    }
                break;
                }
            Screen below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
            if (below != null && !below.stopped) below.controller.pause();
            Screen screen = new Screen();
            screen.intent = intent;
            screen.requestCode = requestCode;
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen.controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            shown.add(screen.controller.get());
            loadPages(screen.controller.get().getWindow().getDecorView());
            if (below != null && !below.stopped) below.controller.stop();
            if (below != null) below.stopped = true;
            }
        catch (ClassNotFoundException e)
            {
            throw new IllegalStateException(e);
            }
        }

    /** Runs the app until a screen of this type is on top, and returns it. */
    public <T extends Activity> T showing(Class<T> type) throws Exception
        {
        TestSupport.waitFor(() ->
            {
            settle();
            return type.isInstance(top());
            });
        return type.cast(top());
        }

    /** The user leaves the top screen for another app: it is paused and stopped. */
    public void leave()
        {
        Screen screen = screens.get(screens.size() - 1);
        screen.controller.pause().stop();
        screen.stopped = true;
        }

    // A finished screen goes: its result to the screen below, which comes back to the front if it was covered by it.
    void close(Screen done)
        {
        int index = screens.indexOf(done);
        Screen caller = screens.get(index - 1);
        if (!done.stopped) done.controller.pause();
        screens.remove(done);
        if (done.requestCode >= 0)
            {
            shadowOf(caller.controller.get()).receiveResult(done.intent, shadowOf(done.controller.get()).getResultCode(), shadowOf(done.controller.get()).getResultIntent());
            }
        if (index == screens.size() && caller.stopped)
            {
            caller.controller.restart().resume();
            caller.stopped = false;
            }
        if (!done.stopped) done.controller.stop();
        done.controller.destroy();
        }
    // The host's web engine finishes loading each page a screen asked for.
    void loadPages(View view)
        {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null && shadowOf((WebView) view).getWebViewClient() != null)
            {
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
            }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            {
            loadPages(((ViewGroup) view).getChildAt(i));
            }
        }

    /** Answers the top screen's permission request, as the user does in the system's dialog. */
    public void answerPermissions(boolean grant)
        {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

    /** Runs the app until it waits for the user or for the server. */
    public void settle()
        {
        boolean changed = true;
        while (changed)
            {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            Intent service = shadowOf(app).getNextStartedService();
            Screen finishedBelow = null;
            for (int i = 1; i < screens.size() - 1; i++)
                {
                if (screens.get(i).controller.get().isFinishing()) finishedBelow = screens.get(i);
                }
            if (next != null)
                {
                // Only the app's own screens: the system's and other apps' are not part of this host.
                if (next.intent.getComponent() != null) show(next.intent, next.requestCode);
                }
            else if (service != null)
                {
                try
                    {
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new IllegalStateException(e);
                    }
                }
            else if (top().isFinishing() && screens.size() > 1)
                {
                close(screens.get(screens.size() - 1));
                }
            else if (finishedBelow != null)
                {
                close(finishedBelow);
                }
            else
                {
                changed = false;
                }
            }
        }
    }
