package com.weltanor.app.ninjaworkers;

import android.content.Context;

/**
 * A folder of job categories: icon, name and arrow. Its nodes are not selectable.
 */
public class SelectableHeaderHolder extends IconTreeItemHolder
    {
    public SelectableHeaderHolder(Context context)
        {
        super(context);
        }
    }
