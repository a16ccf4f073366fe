/*
 * Drives the whole plug-in in one Robolectric test. It fills a media store, launches
 * BeatniksActivity with the real MusicPlayerService bound, then calls the library, player,
 * downloader, song creditor, sign-in and sound effect in turn, printing each answer with show. The
 * static helpers are shared with the unit tests: launch builds the activity, addSong, addPlaylist
 * and addMediaInfo seed what the media framework reads, download and progress reach into the
 * shadow download service, and sent searches the "Unity" log. Time moves only through idle, so
 * prepared, completed and broadcast callbacks fire only after an idle call.
 */
package com.pribeza.beatniks;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The start: Robolectric plays Android, and this class does Android's part and the Unity game's,
 * calling each job as the game's scripts would and printing what comes back. Every
 * UnitySendMessage shows in the log lines under the "Unity" tag.
 * Run it with: mvn -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * The "game> " prefix keeps the game's answers apart from the log lines that start() also
     * streams to System.out.
     */
    private static void show(String call, Object value) {
        System.out.println("game> " + call + " = " + value);
    }

    /**
     * Prints the player's four views of the current song on one line, so a playlist step can be
     * checked at a glance; after a playlist ends the index reads -1.
     */
    private static void showCurrentSong(MusicPlayerService player) {
        show("current song", "index " + player.getCurrentPlaylistIdx() + " / id " + player.getCurrentSongId()
                + " / path '" + player.getCurrentSongPath() + "' / device song " + player.isCurrentSongDeviceSong());
    }

    static void idle(long seconds) {
        // Advances the main looper's clock by whole seconds and runs every task due by then, such
        // as MediaPlayer preparation and completion or delivered broadcasts; idle(0) runs only
        // what is already due without moving time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Android's part of the start: the activity launched, bindService handed the real service's binder. */
    static ActivityController<BeatniksActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built directly and its binder registered before setup, because setup runs
        // the activity's start-up, which binds; without the registration bindService would not
        // hand over this instance and getMusicPlayer would have nothing.
        MusicPlayerService service = Robolectric.buildService(MusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        ActivityController<BeatniksActivity> controller = Robolectric.buildActivity(BeatniksActivity.class).setup();
        // Runs the posted service-connection callback, so getMusicPlayer answers as soon as launch
        // returns.
        idle(0);
        return controller;
    }

    /** The device's media scanner: a song in the media store, and its id there. */
    static long addSong(String title, String genre, long durationMs, String path, boolean isMusic) {
        // Columns use the media store's raw names. With is_music 0 the song is kept out of
        // MusicLibrary's listing, as the ringtone and alarm rows show. Artist and album are
        // derived from the title, so "Song" gives "Song Band" and "Song Album", and every row has
        // year 1959.
        ContentValues song = new ContentValues();
        song.put("title", title);
        song.put("artist", title + " Band");
        song.put("album", title + " Album");
        song.put("genre", genre);
        song.put("duration", durationMs);
        song.put("year", 1959);
        song.put("_data", path);
        song.put("is_music", isMusic ? 1 : 0);
        // insert answers the new row's uri, and parseId reads its trailing number: the id the
        // library reports and the player takes.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song));
    }

    /** The device's playlist of these songs, in order, and its id. */
    static long addPlaylist(String name, long... songIds) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put("name", name);
        // The playlist row's id, read from its uri, is needed to address its members table.
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        for (int i = 0; i < songIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", songIds[i]);
            // play_order follows argument order, so addPlaylist("Mix", second, first) lists second
            // before first; with no ids the playlist stays empty, as "Empty" does.
            member.put("play_order", i);
            resolver.insert(members, member);
        }
        return id;
    }

    /** Android's part of playback: what the media framework reads from a library song or a file. */
    static void addMediaInfo(long songId, String path, int durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        // An empty path means a library song, addressed by its content uri from the id; otherwise
        // the file path is the source. ShadowMediaPlayer finds info only for the exact data source
        // the player opens, so the two forms must match how the player is called.
        DataSource source = path.isEmpty()
                ? DataSource.toDataSource(app, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId))
                : DataSource.toDataSource(path);
        // The first number is the song's duration in ms; 100 is the preparation delay in ms, which
        // is why prepared state is reached within idle(1).
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    /** The system download service's request that the plug-in enqueued under this title. */
    static ShadowDownloadManager.ShadowRequest download(String title) {
        // Walks every request the download service holds and picks the first whose title matches;
        // null when none is left, which is how cancelled downloads show after the activity is
        // destroyed.
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext())
                if (title.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))))
                    return shadowOf(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
        }
        return null;
    }

    /** The download service's progress on a request. */
    static void progress(String title, int status, long bytesSoFar, long totalSize) {
        // download answers null for a title never enqueued or already removed, so the setters
        // below then throw NullPointerException.
        ShadowDownloadManager.ShadowRequest request = download(title);
        request.setStatus(status);
        request.setBytesSoFar(bytesSoFar);
        // These values are what the next Downloader.updateStatus reads; for example 512 bytes of
        // 2048 gives progress 0.25.
        request.setTotalSize(totalSize);
    }

    /** Whether the plug-in sent this UnitySendMessage. */
    static boolean sent(String gameObject, String method, String message) {
        // Builds the exact text the plug-in logs, e.g. ("Auth", "OnFriendListCompleted", "") gives
        // "UnitySendMessage(Auth, OnFriendListCompleted, )"; it checks every "Unity" line logged
        // so far in the test, so it tells that a message was sent at some point, not that it was
        // the latest.
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")";
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(line));
    }

    @Test
    public void start() {
        // Routes all log output to stdout so each UnitySendMessage appears among the game> lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The device's media store, filled as its media scanner would.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        long blueTrain = addSong("Blue Train", "Jazz", 643000, "/storage/emulated/0/Music/blue_train.mp3", true);
        // Not music, so the library walk below leaves it out.
        addSong("Ringtone", "", 3000, "/storage/emulated/0/Ringtones/ring.ogg", false);
        long soWhat = addSong("So What", "Modal", 562000, "/storage/emulated/0/Music/so_what.mp3", true);
        // Play order is So What first, then Blue Train.
        addPlaylist("Favourites", soWhat, blueTrain);
        addPlaylist("Empty");

        // Android starts the activity; the player's MediaPlayer is kept to show its volume.
        ShadowMediaPlayer[] mediaPlayer = new ShadowMediaPlayer[1];
        // The one-slot array lets the lambda store a shadow; each MediaPlayer created overwrites
        // it, so the last one created is the one whose volume is read later. The listener is set
        // before launch so the player's creation is seen.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer[0] = shadow);
        ActivityController<BeatniksActivity> controller = launch();
        BeatniksActivity activity = controller.get();
        show("getIsForeground()", activity.getIsForeground());
        show("getMusicPlayer()", activity.getMusicPlayer());
        // Sends OnLowMemoryMsg to "SceneMgr".
        activity.onLowMemory();

        // The device's music library and playlists, walked as the game does.
        MusicLibrary library = activity.getMusicLibrary();
        // Each cursor is created before its moves and closed after; the playlist-songs cursor is
        // opened and closed once per playlist while the playlist cursor stays open around it.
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

        // Music playback, reported to the game's "MusicPlayer".
        MusicPlayerService player = activity.getMusicPlayer();
        // Player messages go to the game object named here, so it is set before any playback.
        activity.setUnityMusicPlayerName("MusicPlayer");
        String files = "/storage/emulated/0/Android/data/com.pribeza.beatniks/files";
        String intro = files + "/songs/intro.ogg";
        addMediaInfo(blueTrain, "", 643000);
        addMediaInfo(soWhat, "", 562000);
        // The intro file is not in the media store, so it is registered by path with id -1.
        addMediaInfo(-1, intro, 30000);
        // Preparation is asynchronous: the duration reads 0 until idle passes the 100 ms
        // preparation delay.
        player.prepareSong(blueTrain, "");
        idle(1);
        show("prepared: getMusicDurationMs()", player.getMusicDurationMs());
        player.playPreparedSong();
        // After 10 s of play the position is about 10000 ms; while paused it stays there for the 5
        // s that follow.
        idle(10);
        show("playing: getMusicMs()", player.getMusicMs());
        player.pauseSong();
        idle(5);
        show("paused: getMusicMs()", player.getMusicMs());
        player.resumeSong();
        player.seek(120000);
        idle(0);
        show("after seek: getMusicMs()", player.getMusicMs());
        player.pauseSong();
        // From paused, seekAndResume jumps to 300000 ms and plays, so after idle(2) the position
        // is about 302000 ms.
        player.seekAndResume(300000);
        idle(2);
        show("after seekAndResume: getMusicMs()", player.getMusicMs());

        // createPlaylist starts a new list, mixing a library song with a file song.
        player.createPlaylist();
        player.addSongToPlaylist(soWhat, "");
        player.addSongToPlaylist(-1, intro);
        player.playPlaylist();
        idle(1);
        showCurrentSong(player);
        // So What runs 562 s after its 0.1 s preparation, so 563 s in the intro is playing at
        // index 1; 30 s more ends the 30 s intro and with it the playlist, and the index reads -1.
        idle(562);
        showCurrentSong(player);
        idle(30);
        show("after the playlist, getCurrentPlaylistIdx()", player.getCurrentPlaylistIdx());

        player.createPlaylist();
        player.addSongToPlaylist(blueTrain, "");
        player.addSongToPlaylist(soWhat, "");
        player.playPlaylist();
        idle(1);
        // nextSong moves to So What and previousSong back to Blue Train, so the ids printed are
        // soWhat then blueTrain.
        player.nextSong();
        idle(1);
        show("after nextSong, getCurrentSongId()", player.getCurrentSongId());
        player.previousSong();
        idle(1);
        show("after previousSong, getCurrentSongId()", player.getCurrentSongId());

        // Interruptions: another app takes the audio focus, then the headset is unplugged.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking drops the volume to 0.1; regaining focus restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        show("ducked volume", mediaPlayer[0].getLeftVolume());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        show("regained volume", mediaPlayer[0].getLeftVolume());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Resuming first gives the unplug broadcast a playing song to pause, with
        // OnHeadphonesRemoved sent to the game.
        player.resumeSong();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(1);
        player.stopPlaylist();
        show("after stopPlaylist, getCurrentPlaylistIdx()", player.getCurrentPlaylistIdx());
        String broken = files + "/songs/broken.ogg";
        // setDataSource on this path now throws, so prepareSong reports OnSongErrorMsg with the
        // exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("Cannot read " + broken));
        player.prepareSong(-1, broken);

        // Downloads: the system's download service reports its progress.
        Downloader downloader = activity.getDownloader();
        downloader.enqueueDownload("pack1", "https://downloads.example.com/pack1.zip", files + "/packs/pack1.zip");
        downloader.enqueueDownload("pack2", "https://downloads.example.com/pack2.zip", files + "/packs/pack2.zip");
        // Requests reach the download service only after beginDownloading, so download() finds
        // them from here on.
        downloader.beginDownloading();
        show("pack1 destination", download("pack1").getDestination());
        progress("pack1", DownloadManager.STATUS_RUNNING, 512, 2048);
        downloader.updateStatus("pack1");
        show("pack1 running", "progress " + downloader.getProgress("pack1") + ", done " + downloader.isDone("pack1")
                + ", paused " + downloader.isPaused("pack1"));
        progress("pack1", DownloadManager.STATUS_SUCCESSFUL, 2048, 2048);
        // Robolectric's service gives no insufficient-space reason, so pack2 reports an error but
        // no full disk.
        progress("pack2", DownloadManager.STATUS_FAILED, 100, 4096);
        downloader.updateStatus("pack1");
        downloader.updateStatus("pack2");
        show("pack1 finished", "progress " + downloader.getProgress("pack1") + ", done " + downloader.isDone("pack1"));
        show("pack2 failed", "error " + downloader.hadError("pack2") + ", disk full " + downloader.hadDiskFullError("pack2"));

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
        // start is called before reading the credited songs, and again after resetCreditSongs to
        // read the count afresh.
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
        // No account is on the device, so the connection fails and a resolution is started with
        // request code AUTH_SIGN_IN.
        auth.connect();
        idle(0);
        show("isConnected()", auth.isConnected());
        show("sign-in resolution started for request code", shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The player picks an account on the resolution screen, which reports back.
        String account = "player@example.com";
        // The account must exist before the sign-in result arrives, because that result makes
        // Authentication reconnect.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // These five people are what getFriends collects for this account.
        Plus.PeopleApi.setVisiblePeople(account, "1001", "1002", "1003", "1004", "1005");
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_SIGN_IN, Activity.RESULT_OK, null);
        idle(0);
        show("isConnected()", auth.isConnected());
        show("getPlusId()", auth.getPlusId());
        // The first request answers no code and starts the consent screen; after the consent
        // result the retry yields a code.
        show("getAuthorizationCode()", auth.getAuthorizationCode());
        show("consent screen started for request code", shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).callOnActivityResult(Authentication.AUTH_CODE_REQUEST_CODE, Activity.RESULT_OK, null);
        show("getAuthorizationCode()", auth.getAuthorizationCode());
        // getFriends finishes only after idle(0) runs its page callbacks.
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

        // Pausing clears the foreground flag.
        controller.pause();
        show("after pause, getIsForeground()", activity.getIsForeground());
        controller.stop().destroy();
        // pack1 finished before destroy, so its request is kept while unfinished downloads are
        // cancelled.
        show("after onDestroy, downloads left: pack1, pack2", (download("pack1") != null) + ", " + (download("pack2") != null));
        downloader.clearQueue();
        // After clearQueue, pack1 is an unknown id, and an unknown id answers progress 0.
        show("after clearQueue, getProgress(\"pack1\")", downloader.getProgress("pack1"));
    }
}
