package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): the status codes that results carry.
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
}
