/*
 * Holds one permission name string as a constant for the push-messaging setup.
 */
package com.soltedex.localizedappnamelib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.elveren.deadtale.permission.C2D_MESSAGE";
    }
}
