/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.talvelio.easyeat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talvelio.easyeat.permission.C2D_MESSAGE";
    }
}
