package com.weltanor.app.ninjaworkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest
    {
    @Test
    public void agreeReturnsOkOnlyWhenTicked() throws Exception
        {
        Globals globals = TestSupport.freshGlobals();
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
        View agree = disclaimer.findViewById(R.id.buttonAgree);
        CheckBox tick = disclaimer.findViewById(R.id.checkAgree);
        assertEquals(View.INVISIBLE, agree.getVisibility());

        // The terms page finishes loading; the controls appear two seconds later.
        WebView webView = disclaimer.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.terms-site.example/terms");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, agree.getVisibility());

        agree.performClick();
        assertFalse(disclaimer.isFinishing());
        assertEquals(0, globals.disclaimer);

        tick.performClick();
        agree.performClick();
        assertTrue(disclaimer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());
        assertEquals(1, globals.disclaimer);
        }
    }
