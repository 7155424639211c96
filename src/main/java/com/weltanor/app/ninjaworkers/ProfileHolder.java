package com.weltanor.app.ninjaworkers;

import android.content.Context;

/**
 * The tree's root node. AndroidTreeView does not draw the root, so it is a plain icon node.
 */
public class ProfileHolder extends IconTreeItemHolder
    {
    public ProfileHolder(Context context)
        {
        super(context);
        }
    }
