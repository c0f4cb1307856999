/*
 * Holds the fully qualified name of a custom C2D_MESSAGE permission as a string constant.
 */
package com.dalvetix.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cashupp.makemoney.permission.C2D_MESSAGE";
    }
}
