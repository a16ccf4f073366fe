package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): an API that a client is built for.
 */
public final class Api {
}
