package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services (a sign-in service, not served by the registries here and not
 * rebuilt). The people visible to each account are this stand-in's own data, filled by the host
 * with setVisiblePeople, and come back PAGE_SIZE at a time.
 */
public class People {
    public interface LoadPeopleResult {
        Status getStatus();

        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    public static final int PAGE_SIZE = 2;
    private final Map<String, List<String>> visiblePeople = new HashMap<String, List<String>>();

    /** The host's part: the ids of the people visible to an account. */
    public void setVisiblePeople(String accountName, String... ids) {
        visiblePeople.put(accountName, Arrays.asList(ids));
    }

    /** A person whose id is derived from the connected account, or null when not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        String account = client.getAccountName();
        return account == null ? null : person(Long.toString(account.hashCode() & 0xffffffffL));
    }

    /** A null token asks for the first page; the result's token, while more remain, for the next. */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        String account = client.getAccountName();
        if (account == null)
            return result(CommonStatusCodes.SIGN_IN_REQUIRED, null, null);
        List<String> ids = visiblePeople.getOrDefault(account, Collections.<String>emptyList());
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(from + PAGE_SIZE, ids.size());
        List<Person> page = new ArrayList<Person>();
        for (String id : ids.subList(from, to))
            page.add(person(id));
        return result(CommonStatusCodes.SUCCESS, new PersonBuffer(page), to < ids.size() ? Integer.toString(to) : null);
    }

    private static Person person(final String id) {
        return () -> id;
    }

    private static PendingResult<LoadPeopleResult> result(int statusCode, final PersonBuffer buffer, final String nextPageToken) {
        final Status status = new Status(statusCode);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() { return status; }
            public PersonBuffer getPersonBuffer() { return buffer; }
            public String getNextPageToken() { return nextPageToken; }
        });
    }
}
