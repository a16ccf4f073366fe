/*
 * Reads the credit list that MusicReceiver keeps in shared preferences into an array that callers
 * query by index, and can delete the stored list. start must run before any getter, since songs
 * stays null until then. Valid indexes run from 0 to getNumSongs() minus one.
 */
package com.pribeza.beatniks;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SongCreditor {
    Song[] songs;

    public SongCreditor() {
    }

    public void start() {
        SharedPreferences sp = BeatniksActivity.context.getSharedPreferences("com.pribeza.beatniks", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Song>>() {} .getType();
        ArrayList<Song> tracks;
        if(sp.contains("creditSongs")) {
            tracks = gson.fromJson(sp.getString("creditSongs", ""), listType);
        }
        else {
            tracks = new ArrayList<Song>();
        }
        // A snapshot: songs credited later appear only after start runs again.
        songs = tracks.toArray(new Song[tracks.size()]);
    }

    public int getNumSongs() {
        return songs.length;
    }

    public String getTitle(int i) {
        return songs[i].title;
    }

    public String getArtist(int i) {
        return songs[i].artist;
    }

    public String getAlbum(int i) {
        return songs[i].album;
    }

    public int getDuration(int i) {
        return songs[i].duration;
    }

    public void resetCreditSongs() {
        SharedPreferences sp = BeatniksActivity.context.getSharedPreferences("com.pribeza.beatniks", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = sp.edit();
        // Clears only the stored list; an array already loaded by start keeps its songs.
        spEdit.remove("creditSongs");
        spEdit.apply();
    }
}
