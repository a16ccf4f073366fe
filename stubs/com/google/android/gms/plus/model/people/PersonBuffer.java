package com.google.android.gms.plus.model.people;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt): one page of people, released by close().
 */
public class PersonBuffer {
    private List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = people;
    }

    public int getCount() {
        return people.size();
    }

    public Person get(int i) {
        return people.get(i);
    }

    public void close() {
        people = Collections.emptyList();
    }
}
