package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast with a view holding its TextView, as Android gives apps that target SDK 29: the
 * app enlarges every toast's text through ((ViewGroup) toast.getView()).getChildAt(0).
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast
    {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration)
        {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
        }
    }
