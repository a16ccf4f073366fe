package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): a token request that needs the user's consent first, given through getIntent().
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
