/*
 * Sends the app music-player broadcasts, idles the host between them, then checks which tracks
 * SongCreditor lists after start(). The first test covers which tracks count as played through,
 * and covers resetCreditSongs; the second covers a stored list under the creditSongs preference
 * that is already full.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SongCreditsTest {
    private static void broadcast(String action, String track, String extra, Object length) {
        Intent intent = new Intent(action).putExtra("track", track).putExtra("artist", track + " artist")
                .putExtra("album", track + " album");
        // A Long goes in as a long extra and anything else is cast to Integer, so both extra types
        // get sent; the first test expects 100000L to read back as 100 but an int 100 to read back
        // as 100.
        if (length instanceof Long)
            intent.putExtra(extra, (Long) length);
        else
            intent.putExtra(extra, (Integer) length);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        UnityHost.idle(0);
    }

    @Test
    public void trackPlayedToItsEndIsCreditedAndOneCutShortIsNot() {
        SongCreditor creditor = UnityHost.launch().get().getSongCreditor();
        broadcast("com.android.music.metachanged", "Local", "duration", 100000L);
        UnityHost.idle(95);
        broadcast("com.spotify.music.metadatachanged", "Spotify", "length", 100);
        UnityHost.idle(94);
        broadcast("com.android.music.metachanged", "Last", "trackLength", 300);
        UnityHost.idle(296);
        // Neither the blank track nor the completion broadcast with a null title is expected to
        // show up in the list.
        broadcast("com.spotify.music.playbackstatechanged", "", "playing", 0);
        broadcast("com.android.music.playbackcomplete", null, "position", 0);

        creditor.start();
        // Local, idled 95 against 100, and Last, idled 296 against 300, are expected; the other
        // track, idled 94 against 100, is not.
        assertEquals(2, creditor.getNumSongs());
        assertEquals("Local", creditor.getTitle(0));
        assertEquals("Local artist", creditor.getArtist(0));
        assertEquals("Local album", creditor.getAlbum(0));
        assertEquals(100, creditor.getDuration(0));
        assertEquals("Last", creditor.getTitle(1));
        assertEquals(300, creditor.getDuration(1));

        creditor.resetCreditSongs();
        creditor.start();
        assertEquals(0, creditor.getNumSongs());
    }

    @Test
    public void aFullListCreditsNoMoreAndDoesNotCreditTheTrackTwice() {
        UnityHost.launch();
        // Fills the list with 1024 entries; commit() writes synchronously, so they are stored
        // before New arrives.
        String full = "[" + String.join(",", Collections.nCopies(1024, "{\"title\":\"Old\",\"duration\":1}")) + "]";
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pribeza.beatniks", Context.MODE_PRIVATE)
                .edit().putString("creditSongs", full).commit();
        broadcast("com.android.music.metachanged", "New", "duration", 1000L);
        UnityHost.idle(1);
        broadcast("com.android.music.playbackcomplete", null, "position", 0);
        SongCreditor creditor = BeatniksActivity.context.getSongCreditor();
        creditor.start();
        assertEquals(1024, creditor.getNumSongs());
        // The full list kept its last Old entry and did not take New.
        assertEquals("Old", creditor.getTitle(1023));
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pribeza.beatniks", Context.MODE_PRIVATE)
                .edit().remove("creditSongs").commit();
        // With the list cleared, another completion must not credit New a second time.
        broadcast("com.android.music.playbackcomplete", null, "position", 0);
        creditor.start();
        assertEquals(0, creditor.getNumSongs());
    }
}
