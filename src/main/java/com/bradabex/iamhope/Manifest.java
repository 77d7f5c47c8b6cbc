/*
 * Holds the full name of the package's C2D_MESSAGE permission as a constant.
 */
package com.bradabex.iamhope;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bradabex.iamhope.permission.C2D_MESSAGE";
    }
}
