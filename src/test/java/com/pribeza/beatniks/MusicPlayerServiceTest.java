/*
 * Tests MusicPlayerService through a launched activity with "Player" as the game object. Media
 * info registered in setup gives library song 5 a 3000 ms duration and the file a 2000 ms one,
 * each with a 100 ms preparation delay, so idle calls decide exactly when songs prepare, start and
 * complete. The create listener keeps the latest MediaPlayer's shadow to check its volume and
 * playing state. Tests cover playlists, position and seeking, ends of the list, read errors, audio
 * focus, headset unplugging and receiver clean-up.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {
    private static final String FILE = "/storage/emulated/0/Android/data/com.pribeza.beatniks/files/songs/b.ogg";
    private MusicPlayerService player;
    private ShadowMediaPlayer mediaPlayer;

    @Before
    public void launch() {
        // Set before launch so the player's MediaPlayer creation is captured.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
        BeatniksActivity activity = UnityHost.launch().get();
        activity.setUnityMusicPlayerName("Player");
        player = activity.getMusicPlayer();
        // Id 5 needs no media store row: only its content uri is looked up for media info.
        UnityHost.addMediaInfo(5, "", 3000);
        UnityHost.addMediaInfo(-1, FILE, 2000);
    }

    private void playTwoSongs() {
        player.createPlaylist();
        player.addSongToPlaylist(5, "");
        player.addSongToPlaylist(-1, FILE);
        player.playPlaylist();
        // One second covers the 100 ms preparation, so the first song is already playing when this
        // returns.
        UnityHost.idle(1);
    }

    @Test
    public void playlistPlaysThrough() {
        playTwoSongs();
        assertTrue(UnityHost.sent("Player", "OnSongPreparedMsg", ""));
        assertTrue(UnityHost.sent("Player", "OnSongStartMsg", ""));
        assertEquals(0, player.getCurrentPlaylistIdx());
        assertEquals(5, player.getCurrentSongId());
        assertTrue(player.isCurrentSongDeviceSong());
        // Three more seconds end the 3000 ms song; OnSongCompletedMsg carries its index "0" and
        // the file song starts.
        UnityHost.idle(3);
        assertTrue(UnityHost.sent("Player", "OnSongCompletedMsg", "0"));
        assertEquals(1, player.getCurrentPlaylistIdx());
        assertEquals(-1, player.getCurrentSongId());
        assertEquals(FILE, player.getCurrentSongPath());
        assertFalse(player.isCurrentSongDeviceSong());
        // Two more seconds end the 2000 ms file, which sends completion "1" and the playlist's
        // end; index, id, position and duration then reset to -1, -1, 0 and 0.
        UnityHost.idle(2);
        assertTrue(UnityHost.sent("Player", "OnSongCompletedMsg", "1"));
        assertTrue(UnityHost.sent("Player", "OnPlaylistCompletedMsg", ""));
        assertEquals(-1, player.getCurrentPlaylistIdx());
        assertEquals(-1, player.getCurrentSongId());
        assertEquals(0, player.getMusicMs());
        assertEquals(0, player.getMusicDurationMs());
        // With an empty playlist the current path reads "" and the song counts as a device song.
        player.createPlaylist();
        assertEquals(-1, player.getCurrentSongId());
        assertEquals("", player.getCurrentSongPath());
        assertTrue(player.isCurrentSongDeviceSong());
    }

    @Test
    public void positionAndDurationFollowThePlayerState() {
        player.prepareSong(5, "");
        // The duration reads 0 until preparation completes.
        assertEquals(0, player.getMusicDurationMs());
        UnityHost.idle(1);
        assertEquals(3000, player.getMusicDurationMs());
        assertEquals(0, player.getMusicMs());
        player.playPreparedSong();
        UnityHost.idle(1);
        assertEquals(1000, player.getMusicMs());
    }

    @Test
    public void pauseResumeAndSeek() {
        player.prepareSong(5, "");
        UnityHost.idle(1);
        player.playPreparedSong();
        // Pausing right after starting keeps the position at 0 through the next second.
        player.pauseSong();
        UnityHost.idle(1);
        assertEquals(0, player.getMusicMs());
        player.resumeSong();
        UnityHost.idle(1);
        assertEquals(1000, player.getMusicMs());
        player.pauseSong();
        // A seek while paused sends OnSongSeekCompleteMsg and leaves the player paused.
        player.seek(2000);
        UnityHost.idle(1);
        assertTrue(UnityHost.sent("Player", "OnSongSeekCompleteMsg", ""));
        assertFalse(mediaPlayer.isReallyPlaying());
        player.seekAndResume(500);
        UnityHost.idle(0);
        assertTrue(UnityHost.sent("Player", "OnSongResumedMsg", ""));
        assertTrue(mediaPlayer.isReallyPlaying());
    }

    @Test
    public void nextAndPreviousMoveAndEndThePlaylistAtEitherEnd() {
        playTwoSongs();
        player.nextSong();
        UnityHost.idle(1);
        assertEquals(1, player.getCurrentPlaylistIdx());
        player.previousSong();
        UnityHost.idle(1);
        assertEquals(0, player.getCurrentPlaylistIdx());
        // Going back from index 0 ends the playlist.
        player.previousSong();
        assertTrue(UnityHost.sent("Player", "OnPlaylistCompletedMsg", ""));
        assertEquals(-1, player.getCurrentPlaylistIdx());

        playTwoSongs();
        player.nextSong();
        UnityHost.idle(1);
        // Going forward from the last song ends the playlist too.
        player.nextSong();
        assertEquals(-1, player.getCurrentPlaylistIdx());
        playTwoSongs();
        player.stopPlaylist();
        assertEquals(-1, player.getCurrentPlaylistIdx());
        assertFalse(mediaPlayer.isReallyPlaying());
        // nextSong with no playlist playing leaves the index at -1.
        player.nextSong();
        assertEquals(-1, player.getCurrentPlaylistIdx());
    }

    @Test
    public void anUnreadableSongIsReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.ogg"), new IOException("unreadable"));
        player.prepareSong(-1, "/sdcard/bad.ogg");
        assertTrue(UnityHost.sent("Player", "OnSongErrorMsg", "unreadable"));
    }

    @Test
    public void focusLossAndUnpluggingPauseAPlayingSong() {
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Nothing is playing yet, so a focus loss sends no message.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(UnityHost.sent("Player", "OnLostAudioFocus", ""));
        playTwoSongs();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to exactly 0.1; regaining focus restores 1.
        assertEquals(0.1f, mediaPlayer.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, mediaPlayer.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(UnityHost.sent("Player", "OnLostAudioFocus", ""));
        assertFalse(mediaPlayer.isReallyPlaying());

        player.resumeSong();
        // State 1 means plugged in, which leaves playback alone; state 0 pauses and sends
        // OnHeadphonesRemoved.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        UnityHost.idle(0);
        assertTrue(mediaPlayer.isReallyPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        UnityHost.idle(0);
        assertTrue(UnityHost.sent("Player", "OnHeadphonesRemoved", ""));
        assertFalse(mediaPlayer.isReallyPlaying());
    }

    @Test
    public void afterUnbindAnUnplugLeavesTheReleasedPlayerAndDestroyUnregistersTheHeadsetReceiver() {
        // A second service instance, apart from the bound one; its MediaPlayer is the last
        // created, so mediaPlayer now points at it.
        ServiceController<MusicPlayerService> service = Robolectric.buildService(MusicPlayerService.class).create();
        // EMULATE makes calls on a player in the wrong state behave as on a device instead of
        // failing the test.
        mediaPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.get().prepareSong(5, "");
        UnityHost.idle(1);
        service.get().playPreparedSong();
        // Unbinding releases the player, so the unplug broadcast that follows reaches the headset
        // receiver with a released player, and it must not throw.
        service.unbind();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        UnityHost.idle(0);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        service.destroy();
        // Destroying the service unregisters exactly one receiver, the headset one.
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
