package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): the Google+ API's entry points.
 */
public final class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
