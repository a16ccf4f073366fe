/*
 * Tests Authentication's Google+ sign-in flow on a launched BeatniksActivity, with "Auth" as the
 * game object that receives its messages. Whether connect succeeds depends on a "com.google"
 * account being added through the shadow AccountManager, and every step that ends in a posted
 * callback is followed by idle(0). Results are checked through UnityHost.sent and through the
 * activity's started intents and delivered results.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private BeatniksActivity activity;
    private Authentication auth;

    @Before
    public void launch() {
        activity = UnityHost.launch().get();
        auth = activity.getAuthentication();
        auth.setUnityAuthenticationObject("Auth");
    }

    private String addAccount(String name) {
        // Only accounts of type "com.google" let connect succeed.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
        return name;
    }

    private void connect() {
        auth.connect();
        // Connection callbacks are posted to the main looper, so without idle(0) isConnected would
        // still read false.
        UnityHost.idle(0);
    }

    @Test
    public void connectWithAnAccountSucceedsWithAPlusId() {
        addAccount("connect@example.com");
        connect();
        assertTrue(auth.isConnected());
        assertTrue(UnityHost.sent("Auth", "OnGooglePlayConnectionSucceededMsg", ""));
        assertNotEquals("", auth.getPlusId());
        auth.disconnect();
        assertFalse(auth.isConnected());
        // Disconnecting clears the Plus id to the empty string.
        assertEquals("", auth.getPlusId());
    }

    @Test
    public void connectWithoutAnAccountStartsTheResolutionAndItsResultReconnects() {
        connect();
        assertFalse(auth.isConnected());
        assertTrue(UnityHost.sent("Auth", "OnGooglePlayConnectionFailedMsg", ""));
        assertEquals(Authentication.AUTH_SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        addAccount("chosen@example.com");
        // Delivering the AUTH_SIGN_IN result makes Authentication reconnect, now with the account
        // added just before.
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_SIGN_IN, Activity.RESULT_OK, null);
        UnityHost.idle(0);
        assertTrue(auth.isConnected());
    }

    @Test
    public void aFailureWithoutResolutionShowsTheErrorDialogIfThereIsOne() {
        // Error code 7 comes with no error dialog, while code 9 shows one; both still send the
        // failure message.
        auth.onConnectionFailed(new ConnectionResult(7));
        assertTrue(UnityHost.sent("Auth", "OnGooglePlayConnectionFailedMsg", ""));
        assertNull(ShadowDialog.getLatestDialog());
        auth.onConnectionFailed(new ConnectionResult(9));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void authorizationCodeAsksForConsentThenRetries() {
        addAccount("code@example.com");
        connect();
        // The first request answers null and starts the consent activity, leaving retrying set; a
        // cancelled result keeps it set, and an OK result sends OnRetryAuthenticationMsg and
        // yields a code.
        assertNull(auth.getAuthorizationCode());
        assertEquals(Authentication.AUTH_CODE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(auth.getRetrying());

        shadowOf(activity).callOnActivityResult(Authentication.AUTH_CODE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertTrue(auth.getRetrying());
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_CODE_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(UnityHost.sent("Auth", "OnRetryAuthenticationMsg", ""));
        assertNotNull(auth.getAuthorizationCode());
    }

    @Test
    public void getFriendsGathersEveryPageBeforeCompleting() {
        String account = addAccount("friends@example.com");
        // Five friends span more than one page, so the count reaches 5 only if every page is
        // gathered, and the last one, "5", sits at index 4.
        Plus.PeopleApi.setVisiblePeople(account, "1", "2", "3", "4", "5");
        connect();
        auth.getFriends();
        UnityHost.idle(0);
        assertTrue(UnityHost.sent("Auth", "OnFriendListCompleted", ""));
        assertEquals(5, auth.getNumFriends());
        assertEquals("5", auth.getFriend(4));
    }
}
