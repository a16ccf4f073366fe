package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): a Google+ person.
 */
public interface Person {
    String getId();
}
