package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): a result's status.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
