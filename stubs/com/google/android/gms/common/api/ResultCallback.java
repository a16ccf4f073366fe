package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): receives a PendingResult's result.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
