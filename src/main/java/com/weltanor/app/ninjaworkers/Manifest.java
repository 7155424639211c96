package com.weltanor.app.ninjaworkers;

/**
 * Holds the name of the app's own C2D_MESSAGE permission as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.weltanor.app.ninjaworkers.permission.C2D_MESSAGE";
    }
}
