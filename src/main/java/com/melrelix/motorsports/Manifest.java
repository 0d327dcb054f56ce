package com.melrelix.motorsports;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melrelix.motorsports.permission.C2D_MESSAGE";
    }
}
