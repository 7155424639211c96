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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of running the app under Robolectric, as Android would do it: it launches each
 * activity and service the app starts, hands a finished screen's result back to the screen that
 * asked for it, and finishes loading the web pages the screens open.
 */
public class Host
    {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<Object[]> screens = new ArrayDeque<>();   // {controller, intent, request code}
    public final List<Activity> shown = new ArrayList<>();

    public Host(Class<? extends Activity> launcher)
        {
        show(new Intent(app, launcher), -1);
        }

    public Activity top()
        {
        return ((ActivityController<?>) screens.peek()[0]).get();
        }

    void show(Intent intent, int requestCode)
        {
        try
            {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.push(new Object[] {controller, intent, requestCode});
            shown.add(controller.get());
            loadPages(controller.get().getWindow().getDecorView());
            }
        catch (ClassNotFoundException e)
            {
            throw new IllegalStateException(e);
            }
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
                Object[] done = screens.pop();
                Activity finished = ((ActivityController<?>) done[0]).get();
                if ((Integer) done[2] >= 0)
                    {
                    shadowOf(top()).receiveResult((Intent) done[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                }
            else
                {
                changed = false;
                }
            }
        }
    }
