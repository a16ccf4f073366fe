package com.pribeza.beatniks;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;

import com.google.android.gms.plus.Plus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: Robolectric plays Android, and this class does Android's part and the Unity game's,
 * calling each job as the game's scripts would and printing what comes back. Every
 * UnitySendMessage shows in the log lines under the "Unity" tag.
 * Run it with: mvn -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static void show(String call, Object value) {
        System.out.println("game> " + call + " = " + value);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Android's part of the start: the activity launched, bindService handed the real service's binder. */
    static ActivityController<BeatniksActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        ActivityController<BeatniksActivity> controller = Robolectric.buildActivity(BeatniksActivity.class).setup();
        idle(0);
        return controller;
    }

    /** The device's media scanner: a song in the media store, and its id there. */
    static long addSong(String title, String genre, long durationMs, String path, boolean isMusic) {
        ContentValues song = new ContentValues();
        song.put("title", title);
        song.put("artist", title + " Band");
        song.put("album", title + " Album");
        song.put("genre", genre);
        song.put("duration", durationMs);
        song.put("year", 1959);
        song.put("_data", path);
        song.put("is_music", isMusic ? 1 : 0);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song));
    }

    /** The device's playlist of these songs, in order, and its id. */
    static long addPlaylist(String name, long... songIds) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put("name", name);
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        for (int i = 0; i < songIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", songIds[i]);
            member.put("play_order", i);
            resolver.insert(members, member);
        }
        return id;
    }

    /** Whether the plug-in sent this UnitySendMessage. */
    static boolean sent(String gameObject, String method, String message) {
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(line));
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        long blueTrain = addSong("Blue Train", "Jazz", 643000, "/storage/emulated/0/Music/blue_train.mp3", true);
        addSong("Ringtone", "", 3000, "/storage/emulated/0/Ringtones/ring.ogg", false);
        long soWhat = addSong("So What", "Modal", 562000, "/storage/emulated/0/Music/so_what.mp3", true);
        addPlaylist("Favourites", soWhat, blueTrain);
        addPlaylist("Empty");

        ActivityController<BeatniksActivity> controller = launch();
        BeatniksActivity activity = controller.get();
        show("getIsForeground()", activity.getIsForeground());
        show("getMusicPlayer()", activity.getMusicPlayer());
        activity.onLowMemory();

        // The device's music library and playlists, walked as the game does.
        MusicLibrary library = activity.getMusicLibrary();
        library.createCursor();
        for (boolean more = library.moveToFirst(); more; more = library.moveToNext())
            show("library entry", library.getEntryId() + " / " + library.getEntryTitle() + " / "
                    + library.getEntryArtist() + " / " + library.getEntryAlbum() + " / " + library.getEntryGenre()
                    + " / " + library.getEntryDurationSeconds() + " s / " + library.getEntryYear() + " / "
                    + library.getEntryPath());
        library.closeCursor();
        library.createPlaylistCursor();
        for (boolean more = library.moveToFirstPlaylist(); more; more = library.moveToNextPlaylist()) {
            show("playlist", library.getPlaylistEntryId() + " / " + library.getPlaylistEntryName());
            library.createCursorForPlaylistSongs(library.getPlaylistEntryId());
            for (boolean song = library.moveToFirstPlaylistSong(); song; song = library.moveToNextPlaylistSong())
                show("  playlist song id", library.getPlaylistSongEntryId());
            library.closePlaylistSongsCursor();
        }
        library.closePlaylistCursor();

        // Song credits: another music app plays; its broadcasts reach the manifest's MusicReceiver.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Blue Train")
                .putExtra("artist", "John Coltrane").putExtra("album", "Blue Train").putExtra("duration", 215000L));
        idle(214);
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "So What")
                .putExtra("artist", "Miles Davis").putExtra("album", "Kind of Blue").putExtra("duration", 180000L));
        idle(30);
        app.sendBroadcast(new Intent("com.spotify.music.metadatachanged").putExtra("track", "Take Five")
                .putExtra("artist", "Dave Brubeck").putExtra("album", "Time Out").putExtra("length", 200));
        app.sendBroadcast(new Intent("com.spotify.music.playbackstatechanged").putExtra("playing", true));
        idle(200);
        app.sendBroadcast(new Intent("com.android.music.playbackcomplete"));
        idle(0);
        SongCreditor creditor = activity.getSongCreditor();
        creditor.start();
        show("SongCreditor.getNumSongs()", creditor.getNumSongs());
        for (int i = 0; i < creditor.getNumSongs(); i++)
            show("SongCreditor song " + i, creditor.getTitle(i) + " / " + creditor.getArtist(i) + " / "
                    + creditor.getAlbum(i) + " / " + creditor.getDuration(i) + " s");
        creditor.resetCreditSongs();
        creditor.start();
        show("after resetCreditSongs, getNumSongs()", creditor.getNumSongs());

        // Google+ sign-in: no account on the device yet, so the connection needs a resolution.
        Authentication auth = activity.getAuthentication();
        auth.setUnityAuthenticationObject("AuthMgr");
        auth.connect();
        idle(0);
        show("isConnected()", auth.isConnected());
        show("sign-in resolution started for request code", shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The player picks an account on the resolution screen, which reports back.
        String account = "player@example.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        Plus.PeopleApi.setVisiblePeople(account, "1001", "1002", "1003", "1004", "1005");
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_SIGN_IN, Activity.RESULT_OK, null);
        idle(0);
        show("isConnected()", auth.isConnected());
        show("getPlusId()", auth.getPlusId());
        show("getAuthorizationCode()", auth.getAuthorizationCode());
        show("consent screen started for request code", shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_CODE_REQUEST_CODE, Activity.RESULT_OK, null);
        show("getAuthorizationCode()", auth.getAuthorizationCode());
        auth.getFriends();
        idle(0);
        show("getNumFriends()", auth.getNumFriends());
        for (int i = 0; i < auth.getNumFriends(); i++)
            show("getFriend(" + i + ")", auth.getFriend(i));
        auth.disconnect();
        show("after disconnect, isConnected()", auth.isConnected());

        // The slap sound effect.
        activity.getSFX().playSlap(0.8f);
        show("slap played", shadowOf(activity.getSFX().soundPool).wasResourcePlayed(
                activity.getResources().getIdentifier("slap", "raw", activity.getPackageName())));

        controller.pause().stop().destroy();
        show("after pause, getIsForeground()", activity.getIsForeground());
    }
}
