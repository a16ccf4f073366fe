/*
 * Tests MusicLibrary's three cursors over a media store provider registered before launch: the
 * music listing with every field, the playlists, and one playlist's songs in play order. Each
 * cursor is created, walked and closed in that order.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.providers.media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    private MusicLibrary library;

    @Before
    public void launch() {
        // The provider must be registered before launch so the library's queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        library = UnityHost.launch().get().getMusicLibrary();
    }

    @Test
    public void libraryListsTheMusicWithEveryField() {
        long id = UnityHost.addSong("Song", "Jazz", 215500, "/sdcard/Music/song.mp3", true);
        // With is_music 0 the alarm is left out, so the listing ends after "Song".
        UnityHost.addSong("Alarm", "", 1000, "/sdcard/Alarms/alarm.ogg", false);
        library.createCursor();
        assertTrue(library.moveToFirst());
        assertEquals(id, library.getEntryId());
        assertEquals("Song", library.getEntryTitle());
        assertEquals("Song Band", library.getEntryArtist());
        assertEquals("Song Album", library.getEntryAlbum());
        assertEquals("Jazz", library.getEntryGenre());
        // 215500 ms is 215.5 s exactly, so the float compares with zero delta.
        assertEquals(215.5f, library.getEntryDurationSeconds(), 0f);
        assertEquals(1959, library.getEntryYear());
        assertEquals("/sdcard/Music/song.mp3", library.getEntryPath());
        assertFalse(library.moveToNext());
        library.closeCursor();
    }

    @Test
    public void playlistsListTheirNamesIdsAndSongsInOrder() {
        long first = UnityHost.addSong("First", "", 1000, "/sdcard/Music/1.mp3", true);
        long second = UnityHost.addSong("Second", "", 1000, "/sdcard/Music/2.mp3", true);
        // Songs are added in reverse, so the playlist's songs must come back as second, then
        // first.
        long mix = UnityHost.addPlaylist("Mix", second, first);
        library.createPlaylistCursor();
        assertTrue(library.moveToFirstPlaylist());
        assertEquals(mix, library.getPlaylistEntryId());
        assertEquals("Mix", library.getPlaylistEntryName());
        assertFalse(library.moveToNextPlaylist());
        library.closePlaylistCursor();

        library.createCursorForPlaylistSongs(mix);
        assertTrue(library.moveToFirstPlaylistSong());
        assertEquals(second, library.getPlaylistSongEntryId());
        assertTrue(library.moveToNextPlaylistSong());
        assertEquals(first, library.getPlaylistSongEntryId());
        assertFalse(library.moveToNextPlaylistSong());
        library.closePlaylistSongsCursor();
    }
}
