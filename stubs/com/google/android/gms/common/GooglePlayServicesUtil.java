package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): a Play services problem that the user can fix (missing, out of date, disabled or
 * invalid: codes 1, 2, 3 and 9) gets a plain dialog naming the error code; any other code, such as
 * a network error, gets no dialog (null).
 */
public final class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode != 1 && errorCode != 2 && errorCode != 3 && errorCode != 9)
            return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
