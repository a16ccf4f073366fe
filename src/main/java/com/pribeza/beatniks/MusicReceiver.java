/*
 * Listens for music-player broadcasts and records the latest track's name, artist, album, duration
 * and start time in shared preferences. When the previously recorded track ran nearly to its end,
 * it is added to a JSON credit list that SongCreditor reads. Each broadcast first checks whether
 * the earlier track qualifies and only then stores the new data. The source key tells which key
 * set holds that track and returns to kNone once it has been checked and found long enough.
 */
package com.pribeza.beatniks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MusicReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("Unity", action);

        String artist = intent.getStringExtra("artist");
        String album = intent.getStringExtra("album");
        String track = intent.getStringExtra("track");

        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.pribeza.beatniks", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();

            //first check if a track has been completed
            if((action.contains("metachanged") || action.contains("metadatachanged") || action.contains("playbackcomplete")) && sp.getInt("source", SongSource.kNone.ordinal()) != SongSource.kNone.ordinal()) {
                long songStartTime;
                int songDuration;
                // source picks the key set holding the previous track: the sp-prefixed keys from
                // the spotify branch, or the plain keys from the other metadata branch.
                if(sp.getInt("source", SongSource.kNone.ordinal()) == SongSource.kSpotify.ordinal()) {
                    //use spotify gathered data
                    songStartTime = sp.getLong("spStartTime", System.currentTimeMillis());
                    songDuration = sp.getInt("spDuration", 0);
                } else {
                    songStartTime = sp.getLong("startTime", System.currentTimeMillis());
                    songDuration = sp.getInt("duration", 0);
                }

                Log.d("Unity", Integer.toString(songDuration));
                // Durations are in seconds, so a track counts once it has played for at least its
                // length minus five seconds. Example: duration 200 gives 195000 ms; with duration
                // 0 the threshold is -5000, so any track counts.
                if(System.currentTimeMillis() - songStartTime >= (songDuration - 5) * 1000f) {
                    ArrayList<Song> creditSongs = new ArrayList<Song>();
                    if(sp.contains("creditSongs")) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<ArrayList<Song>>() {}.getType();
                        ArrayList<Song> tracks = gson.fromJson(sp.getString("creditSongs", ""), listType);
                        creditSongs.addAll(tracks);
                    }

                    String creditTrack;
                    String creditArtist;
                    String creditAlbum;
                    int creditDuration;
                    if(sp.getInt("source", SongSource.kNone.ordinal()) == SongSource.kSpotify.ordinal()) {
                        creditTrack = sp.getString("spTrack", "");
                        creditArtist = sp.getString("spArtist", "");
                        creditAlbum = sp.getString("spAlbum", "");
                        creditDuration = sp.getInt("spDuration", 0);
                    } else {
                        creditTrack = sp.getString("track", "");
                        creditArtist = sp.getString("artist", "");
                        creditAlbum = sp.getString("album", "");
                        creditDuration = sp.getInt("duration", 0);
                    }

                    // At 1024 entries no more songs are added, but source is still reset below.
                    if(creditSongs.size() >= 1024) {
                        Log.d("Unity", "Track credit limit reached!");
                    }
                    else {
                        Song s = new Song();
                        s.title = creditTrack;
                        s.artist = creditArtist;
                        s.album = creditAlbum;
                        s.duration = creditDuration;
                        creditSongs.add(s);
                        Log.d("Unity", "Crediting with " + creditTrack + ".  " + creditSongs.size() + " songs credited.");
                        spEdit.putString("creditSongs", new Gson().toJson(creditSongs));
                    }

                    // Resetting source stops a later broadcast from crediting the same track
                    // again; a track that fails the time check keeps its source until new metadata
                    // overwrites it.
                    spEdit.putInt("source", SongSource.kNone.ordinal());
                }
            }

            // Actions containing spotify never reach the branches below. Only their
            // metadatachanged form stores data, and its length extra is stored unchanged as
            // seconds.
            if(action.contains("spotify")) {
                if(action.contains("metadatachanged")) {
                    int duration = intent.getIntExtra("length", 0);
                    spEdit.putString("spTrack", track);
                    spEdit.putString("spArtist", artist);
                    spEdit.putString("spAlbum", album);
                    spEdit.putInt("spDuration", duration);
                    spEdit.putLong("spStartTime", System.currentTimeMillis());
                    spEdit.putInt("source", SongSource.kSpotify.ordinal());
                }

                Log.d("Unity", "Detected new song: " + track);
            }

            else if (action.contains("metadatachanged") || action.contains("metachanged")) {
                // Players send the length under different keys and types, and an extra of the
                // wrong type reads as 0, so usually one term is non-zero. Int length and
                // trackLength count as seconds and the rest as milliseconds; example: a long
                // duration of 215000 gives 215.
                int duration = intent.getIntExtra("length", 0) +
                               intent.getIntExtra("duration", 0)/1000 +
                               intent.getIntExtra("trackLength", 0) +
                               (int)intent.getLongExtra("length", 0)/1000 +
                               (int)intent.getLongExtra("duration", 0)/1000 +
                               (int)intent.getLongExtra("trackLength", 0)/1000;
                spEdit.putString("track", track);
                spEdit.putString("artist", artist);
                spEdit.putString("album", album);
                spEdit.putInt("duration", duration);
                spEdit.putLong("startTime", System.currentTimeMillis());
                spEdit.putInt("source", SongSource.kLocal.ordinal());

                Log.d("Unity", "Detected new song: " + track);
            }

            else {
                //store the duration if the intent carries duration data
                int duration = intent.getIntExtra("length", 0) +
                        intent.getIntExtra("duration", 0)/1000 +
                        intent.getIntExtra("trackLength", 0) +
                        (int)intent.getLongExtra("length", 0)/1000 +
                        (int)intent.getLongExtra("duration", 0)/1000 +
                        (int)intent.getLongExtra("trackLength", 0)/1000;
                // Other actions, such as a playback-complete broadcast, only refresh the stored
                // duration, and only when some extra supplies one.
                if(duration != 0) {
                    spEdit.putInt("duration", duration);
                }
            }

            // apply writes the edits in the background; nothing is saved until this runs.
            spEdit.apply();
        }
    }

    public enum SongSource {
        kNone,
        kLocal,
        kSpotify
    }
}
