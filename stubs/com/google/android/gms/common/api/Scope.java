package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): an OAuth scope that a client asks for.
 */
public final class Scope {
    public Scope(String uri) {
    }
}
