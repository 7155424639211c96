package com.weltanor.app.ninjaworkers;

import android.content.Context;

/**
 * A folder of skills: icon, name and arrow, with no check box of its own, so that ticking a
 * skill never selects a whole folder.
 */
public class HeaderHolder extends IconTreeItemHolder
    {
    public HeaderHolder(Context context)
        {
        super(context);
        }
    }
