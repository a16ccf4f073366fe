package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt). Tokens go only to the device's "com.google" accounts. The first request of an account
 * and scope asks for consent, which then counts as given; later requests get a token made from
 * the account and scope.
 */
public final class GoogleAuthUtil {
    private static final Set<String> consented = new HashSet<String>();

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
            known |= account.name.equals(accountName);
        if (!known)
            throw new GoogleAuthException("No such account: " + accountName);
        String grant = accountName + " " + scope;
        if (consented.add(grant)) {
            Intent consent = new Intent("com.google.android.gms.auth.CONSENT")
                    .putExtra("account", accountName).putExtra("scope", scope);
            throw new UserRecoverableAuthException("Consent needed for " + grant, consent);
        }
        return "token-" + UUID.nameUUIDFromBytes(grant.getBytes()).toString();
    }
}
