package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): a token request that the account can't get.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
