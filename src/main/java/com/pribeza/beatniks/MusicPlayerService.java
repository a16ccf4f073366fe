/*
 * Plays device-library or file-path songs on a single MediaPlayer inside a bound service and
 * reports each step to Unity through UnitySendMessage. MediaPlayer does not expose its state, so
 * the service keeps its own copy in state and checks that copy before making state-dependent
 * calls. Songs are queued as SongID entries in currentPlaylist. internalPrepareSong starts an
 * asynchronous prepare; onPrepared starts playback when playWhenPrepared is set and the activity
 * is in the foreground; onCompletion advances playlistIdx to the next entry. Audio focus loss and
 * headset unplug events pause playback only while it is started.
 */
package com.pribeza.beatniks;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class MusicPlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * One instance for the service's life, reset before each song and released in onUnbind.
     */
    private MediaPlayer player;
    private ArrayList<SongID> currentPlaylist;
    /**
     * Copy of the MediaPlayer state that getMusicMs, getMusicDurationMs, nextSong, previousSong
     * and the pause paths read before touching player.
     */
    private PlayerState state;
    /**
     * Index into currentPlaylist of the current song, or -1 once the playlist has ended or been
     * stopped.
     */
    private int playlistIdx;
    /**
     * Read by onPrepared. playSong sets it to true so playback starts on its own; prepareSong sets
     * it to false so the caller must call playPreparedSong.
     */
    public boolean playWhenPrepared;
    /**
     * Set by seek or seekAndResume and read in onSeekComplete to decide whether to start playback
     * again.
     */
    public boolean resumeAfterSeek;
    /**
     * Lets GetAudioFocus skip the request while focus is held; it is cleared on focus loss and in
     * onUnbind.
     */
    private boolean hasAudioFocus = false;
    private HeadsetIntentReceiver intentReceiver;

    private enum PlayerState {
        kIdle,
        kInitialized,
        kPreparing,
        kPrepared,
        kStarted,
        kStopped,
        kPaused,
        kError,
        kPlaybackCompleted
    }

    /**
     * Returned from onBind so a client in the same process can reach this service through
     * getService.
     */
    private final IBinder musicBind = new MusicBinder();

    public MusicPlayerService() {
    }

    public class MusicBinder extends Binder {
        MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }

    @Override
    public void onCreate(){
        Log.d("Unity","Beatniks music player service started\n");
        //create the service
        super.onCreate();
        player = new MediaPlayer();
        initMusicPlayer();
    }

    public void initMusicPlayer(){
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // A newly built MediaPlayer is idle, so the copied state starts there.
        state = PlayerState.kIdle;
        GetAudioFocus();

        intentReceiver = new HeadsetIntentReceiver(this);
        IntentFilter filter= new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(intentReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // After release this MediaPlayer cannot be used again. Returning false means onRebind is
        // not called. The stopped state keeps an unplugged headset from pausing the released
        // player, and the focus is given up for the next bind to request again.
        stopSong();
        player.release();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        hasAudioFocus = false;
        return false;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlayerState.kPlaybackCompleted;
        // Sends the index of the song that just finished, before playNextSong moves it on.
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongCompletedMsg", Integer.toString(playlistIdx));
        playNextSong();
    }

    void playNextSong() {
        playlistIdx++;
        // Example: with three songs at index 2, the index becomes 3, which is not below the size,
        // so the playlist is cleared and the completion message is sent. A playlist from
        // prepareSong has one entry, so it ends after that song.
        if(currentPlaylist == null || playlistIdx >= currentPlaylist.size()) {
            currentPlaylist = null;
            playlistIdx = -1;
            UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnPlaylistCompletedMsg", "");
        } else {
            playSong(currentPlaylist.get(playlistIdx));
        }
    }

    void playPreviousSong() {
        playlistIdx--;
        // Stepping back from the first song (index 0 to -1) ends the playlist rather than wrapping
        // to the last one.
        if(playlistIdx < 0) {
            currentPlaylist = null;
            playlistIdx = -1;
            UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnPlaylistCompletedMsg", "");
        } else {
            playSong(currentPlaylist.get(playlistIdx));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = PlayerState.kError;
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongErrorMsg", Integer.toString(what));
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which sets kPlaybackCompleted and moves on to the next song.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = PlayerState.kPrepared;
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongPreparedMsg", "");
        // In the background the song stays kPrepared, and a later playPreparedSong starts it.
        if(playWhenPrepared && BeatniksActivity.context.getIsForeground()) {
            playPreparedSong();
        }
    }

    //AUDIO FOCUS
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus codes not listed here are ignored.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // restore full volume
                player.setVolume(1.0f, 1.0f);
                hasAudioFocus = true;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus: pause playback and notify Unity
                if(state == PlayerState.kStarted) {
                    pauseSong();
                    UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnLostAudioFocus", "");
                    state = PlayerState.kPaused;
                }
                // Cleared so the next GetAudioFocus call asks for focus again.
                hasAudioFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                player.setVolume(0.1f, 0.1f);
                hasAudioFocus = true;
                break;
        }
    }

    /**
     * Expects player to be prepared, as reached through onPrepared or prepareSong.
     */
    public void playPreparedSong() {
        //request audio focus
        GetAudioFocus();
        //start
        state = PlayerState.kStarted;
        player.start();
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongStartMsg", "");
    }

    /**
     * Replaces any playlist with a one-song list at index 0 and prepares without starting. The
     * caller then starts playback with playPreparedSong once OnSongPreparedMsg arrives.
     */
    public void prepareSong(long id, String filePath) {
        currentPlaylist = new ArrayList<SongID>();
        SongID songID = new SongID(id, filePath);
        currentPlaylist.add(songID);
        playlistIdx = 0;
        playWhenPrepared = false;
        internalPrepareSong(songID);
    }

    private void internalPrepareSong(SongID songId) {
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongPreparingMsg", "");
        // reset returns the player to idle from any state, and setDataSource requires that state.
        player.reset();
        state = PlayerState.kIdle;
        try {
            // Device-library songs are read through the MediaStore content URI built from their
            // id; all others are opened by file path.
            if(songId.IDType == SongID.SongIDType.DeviceLibrary) {
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId.LibraryID);
                player.setDataSource(getApplicationContext(), trackUri);
            } else {
                player.setDataSource(songId.FilePath);
            }
            state = PlayerState.kInitialized;
        } catch(Exception e) {
            Log.e("Unity", "Error setting data source", e);
            state = PlayerState.kError;
            UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongErrorMsg", e.getMessage());
            // On failure the error is reported and prepareAsync is skipped, leaving state at
            // kError.
            return;
        }
        // prepareAsync returns at once, and onPrepared or onError follows later.
        player.prepareAsync();
        state = PlayerState.kPreparing;
    }

    private void playSong(SongID songId) {
        // Marks the song to start on its own as soon as onPrepared runs.
        playWhenPrepared = true;
        internalPrepareSong(songId);
    }

    private void stopSong() {
        player.stop();
        state = PlayerState.kStopped;
    }

    public void pauseSong() {
        player.pause();
        state = PlayerState.kPaused;
    }

    public void resumeSong() {
        GetAudioFocus();
        player.start();
        state = PlayerState.kStarted;
    }

    /**
     * Only kStarted and kPaused pass the check, so the position is 0 in every other state,
     * kPrepared included.
     */
    public int getMusicMs() {
        return state != PlayerState.kError
                && state != PlayerState.kStopped
                && state != PlayerState.kPreparing
                && state != PlayerState.kIdle
                && state != PlayerState.kInitialized
                && state != PlayerState.kPrepared
                && state != PlayerState.kPlaybackCompleted
                ? player.getCurrentPosition() : 0;
    }

    /**
     * Unlike getMusicMs, kPrepared passes here as well as kStarted and kPaused, so the length is
     * known as soon as onPrepared has run.
     */
    public int getMusicDurationMs() {
        return state != PlayerState.kIdle
                && state != PlayerState.kInitialized
                && state != PlayerState.kError
                && state != PlayerState.kPreparing
                && state != PlayerState.kStopped
                && state != PlayerState.kPlaybackCompleted
                ? player.getDuration() : 0;
    }

    public void seek(int ms) {
        // seekTo finishes asynchronously, and onSeekComplete then reads this flag. Seeking leaves
        // state unchanged.
        resumeAfterSeek = false;
        player.seekTo(ms);
    }

    public void seekAndResume(int ms) {
        resumeAfterSeek = true;
        player.seekTo(ms);
    }

    /**
     * Must run before addSongToPlaylist, which adds to this list. playPlaylist reads entry 0, so
     * the list needs at least one song before it is played.
     */
    public void createPlaylist() {
        currentPlaylist = new ArrayList<SongID>();
    }

    public void addSongToPlaylist(long id, String filePath) {
        SongID songId = new SongID(id, filePath);
        currentPlaylist.add(songId);
    }

    public void playPlaylist() {
        // Playback then moves through the list on its own, because each onCompletion calls
        // playNextSong.
        playlistIdx = 0;
        playSong(currentPlaylist.get(0));
    }

    public void stopPlaylist() {
        // With the list and index cleared, getCurrentSongId, getCurrentSongPath and
        // isCurrentSongDeviceSong report no current song.
        currentPlaylist = null;
        playlistIdx = -1;
        stopSong();
    }

    public int getCurrentPlaylistIdx() { return playlistIdx; }

    public long getCurrentSongId() {
        // Gives -1 when there is no current song, and also for file-path songs, because SongID
        // stores -1 as their LibraryID.
        return currentPlaylist == null || playlistIdx < 0 || playlistIdx >= currentPlaylist.size()
                ? -1
                : currentPlaylist.get(playlistIdx).LibraryID;
    }

    public String getCurrentSongPath() {
        // Gives an empty string when there is no current song. Device-library entries also give an
        // empty path, because SongID treats only an empty path as a library song.
        return currentPlaylist == null
                ? ""
                : playlistIdx < 0 || playlistIdx >= currentPlaylist.size() ? "" : currentPlaylist.get(playlistIdx).FilePath;
    }

    public boolean isCurrentSongDeviceSong() {
        // Reports true when there is no current song, as well as for device-library entries.
        return currentPlaylist == null
                ? true
                : playlistIdx < 0 || playlistIdx >= currentPlaylist.size() ? true : currentPlaylist.get(playlistIdx).IDType == SongID.SongIDType.DeviceLibrary;
    }

    public void GetAudioFocus() {
        if(!hasAudioFocus) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Asks for lasting focus on the music stream; later changes arrive in
            // onAudioFocusChange.
            int res = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if(res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
                Log.d("Unity", "Beatniks Music Player service failed to get audio focus...");
            }
            else {
                hasAudioFocus = true;
            }
        }
    }

    public void HeadphonesRemoved() {
        // Called by HeadsetIntentReceiver on unplug. As with focus loss, only a started song is
        // paused.
        if(state == PlayerState.kStarted) {
            pauseSong();
            UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnHeadphonesRemoved", "");
            state = PlayerState.kPaused;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongSeekCompleteMsg", "");
        // This callback also runs after a plain seek, which only sends the seek message. After
        // seekAndResume, playback restarts through resumeSong, which also asks for focus.
        if(resumeAfterSeek) {
            resumeSong();
            UnityPlayer.UnitySendMessage(BeatniksActivity.context.unityMusicPlayerName, "OnSongResumedMsg", "");
        }
    }

    public void nextSong() {
        // Skipped while idle, initialized, preparing or in error, so a press during loading does
        // nothing. Example: paused at index 1 of three songs, the player stops, the index moves to
        // 2 and that song is prepared and started.
        if(state != PlayerState.kPreparing && (state == PlayerState.kPaused || state == PlayerState.kStarted || state == PlayerState.kStopped || state == PlayerState.kPrepared || state == PlayerState.kPlaybackCompleted)) {
            stopSong();
            playNextSong();
        }
    }

    public void previousSong() {
        // Allowed states are the same as in nextSong; at index 0 this ends the playlist.
        if(state != PlayerState.kPreparing && (state == PlayerState.kPaused || state == PlayerState.kStarted || state == PlayerState.kStopped || state == PlayerState.kPrepared || state == PlayerState.kPlaybackCompleted)) {
            stopSong();
            playPreviousSong();
        }
    }

    private class HeadsetIntentReceiver extends BroadcastReceiver {
        MusicPlayerService service;

        public HeadsetIntentReceiver(MusicPlayerService service) {
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The headset broadcast is sticky, so registering delivers the current plug state
                // at once, and an unplugged reading pauses only a started song. A missing extra
                // gives -1 and falls to default.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("Unity", "Headset is unplugged");
                        service.HeadphonesRemoved();
                        break;
                    case 1:
                        Log.d("Unity", "Headset is plugged");
                        break;
                    default:
                        Log.d("Unity", "Unknown headset state");
                }
            }
        }
    }
}
