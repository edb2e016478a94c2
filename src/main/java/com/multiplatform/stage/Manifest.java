/*
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
package com.multiplatform.stage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.multiplatform.stage.permission.C2D_MESSAGE";
    }
}
