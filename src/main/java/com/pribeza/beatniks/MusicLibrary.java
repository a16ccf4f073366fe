/*
 * Reads the device's audio catalogue through MediaStore using three independent cursors: all music
 * tracks, all playlists, and the tracks of one playlist. Each cursor follows the same order:
 * create it, check its null test, move to the first row, read the getters for the current row,
 * move to the next row until that returns false, then close it. Column indexes are looked up once
 * when a cursor is created and reused for every row. getEntryPath runs a separate one-row query to
 * turn a track id into its file path.
 */
package com.pribeza.beatniks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MusicLibrary
{
    //song title column
    int titleColumn;
    //song id column
    int idColumn;
    //song artist column
    int artistColumn;
    //song album column
    int albumColumn;
    //song genre column
    int genreColumn;
    //song duration column
    int durationColumn;
    //song release year column
    int yearColumn;
	
    /**
     * Null until createCursor runs, or when the query returned no cursor. Closing it does not
     * reset the field, so isCursorNull still returns false afterwards.
     */
    Cursor musicCursor;

    public void createCursor()
    {
		ContentResolver musicResolver = BeatniksActivity.context.getContentResolver();
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String condition = MediaStore.Audio.Media.IS_MUSIC + ">0";
		// A null projection returns every column, and only rows flagged as music are kept. On a
		// null result the column fields keep their previous values.
		musicCursor = musicResolver.query(musicUri, null, condition, null, null);
		if (musicCursor == null)
			return;
	    
	    //get columns
	    titleColumn = musicCursor.getColumnIndex
	        (MediaStore.Audio.Media.TITLE);
	    idColumn = musicCursor.getColumnIndex
	        (MediaStore.Audio.Media._ID);
	    artistColumn = musicCursor.getColumnIndex
	        (MediaStore.Audio.Media.ARTIST);
	    albumColumn = musicCursor.getColumnIndex
		        (MediaStore.Audio.Media.ALBUM);
	    // getColumnIndex gives -1 when the result has no such column, and only the genre getter
	    // checks for that.
	    genreColumn = musicCursor.getColumnIndex
		        (MediaStore.Audio.Media.GENRE);
	    durationColumn = musicCursor.getColumnIndex
		        (MediaStore.Audio.Media.DURATION);
	    yearColumn = musicCursor.getColumnIndex
		        (MediaStore.Audio.Media.YEAR);
    }
    
    public boolean isCursorNull()
    {
    	return musicCursor == null;
    }
    
    public boolean moveToFirst()
    {
    	return musicCursor.moveToFirst();
    }
    
    public boolean moveToNext()
    {
    	return musicCursor.moveToNext();
    }
    
    /**
     * Every entry getter reads the row the cursor currently points at, so a move call that
     * returned true must come first. With no cursor, the getters throw a NullPointerException.
     */
    public long getEntryId()
    {
    	return musicCursor.getLong(idColumn);
    }
    
    public String getEntryTitle()
    {
    	return musicCursor.getString(titleColumn);
    }
    
    public String getEntryArtist()
    {
    	return musicCursor.getString(artistColumn);
    }
    
    public String getEntryAlbum()
    {
    	return musicCursor.getString(albumColumn);
    }
    
    public String getEntryGenre()
    {
    	return genreColumn != -1 ? musicCursor.getString(genreColumn) : "";
    }
    
    public float getEntryDurationSeconds()
    {
    	// Android returns duration in milliseconds; we want floating point seconds
    	float valMs = musicCursor.getLong(durationColumn);
    	// For example, 215000 ms gives 215.0 seconds.
    	return valMs / 1000f;
    }
    
    public int getEntryYear()
    {
    	return musicCursor.getInt(yearColumn);
    }
    
    /**
     * Appends the track id to the external audio content URI, for example id 42, and looks up the
     * file path of that single item.
     */
    public String getEntryPath()
    {
    	long id = getEntryId();
    	return getSongPath(id);
    }
    
    private String getSongPath(long id) 
    {
        Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        return getRealPathFromURI(BeatniksActivity.context, trackUri);
    }
    
    /**
     * Queries only the DATA column of the one item, moves to its first row and returns that
     * string. The finally block closes the cursor even when a step throws.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) 
    {
        Cursor cursor = null;
        try {
             String[] proj = { MediaStore.Images.Media.DATA };
             cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
             int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
             cursor.moveToFirst();
             return cursor.getString(column_index);
        } 
        finally 
        {
             if (cursor != null) 
                 cursor.close();
        }
    }
    
    public void closeCursor()
    {
    	if (musicCursor != null)
    		musicCursor.close();
    }
    
    Cursor playlistCursor;
    
    // Playlists
    int playlistIDColumn;
    int playlistNameColumn;
    
    // Playlist songs
    int playlistSongIDColumn;
    Cursor playlistSongsCursor;
    
    /**
     * Lists every playlist on external storage with all columns and caches the ID and name column
     * indexes. A null result leaves those indexes unchanged.
     */
    public void createPlaylistCursor()
    {
		ContentResolver musicResolver = BeatniksActivity.context.getContentResolver();
		Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		playlistCursor = musicResolver.query(playlistUri, null, null, null, null);
		if (playlistCursor == null)
			return;
		
		//get columns
	    playlistIDColumn = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
	    playlistNameColumn = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
    }
    
    public boolean isPlaylistCursorNull()
    {
    	return playlistCursor == null;
    }
    public void closePlaylistCursor()
    {
    	if (playlistCursor != null)
    		playlistCursor.close();
    }
    
    public boolean moveToFirstPlaylist()
    {
    	return playlistCursor.moveToFirst();
    }
    
    public boolean moveToNextPlaylist()
    {
    	return playlistCursor.moveToNext();
    }
    
    public long getPlaylistEntryId()
    {
    	return playlistCursor.getLong(playlistIDColumn);
    }
    
    public String getPlaylistEntryName()
    {
    	return playlistCursor.getString(playlistNameColumn);
    }
    
    /**
     * Opens the member rows of one playlist on the external volume, keeping music only, and caches
     * the AUDIO_ID column. getPlaylistSongEntryId therefore returns each member's track id in the
     * audio table, not the member row's own id.
     */
    public void createCursorForPlaylistSongs(long playlistID)
    {
		ContentResolver musicResolver = BeatniksActivity.context.getContentResolver();
		Uri musicUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);
		String condition = MediaStore.Audio.Media.IS_MUSIC + ">0";
		playlistSongsCursor = musicResolver.query(musicUri, null, condition, null, null);
		if (playlistSongsCursor == null)
			return;
	    
	    //get columns
	    playlistSongIDColumn = playlistSongsCursor.getColumnIndex
	        (MediaStore.Audio.Playlists.Members.AUDIO_ID);
    }
    
    public boolean isPlaylistSongsCursorNull()
    {
    	return playlistSongsCursor == null;
    }
    
    public boolean moveToFirstPlaylistSong()
    {
    	return playlistSongsCursor.moveToFirst();
    }
    
    public boolean moveToNextPlaylistSong()
    {
    	return playlistSongsCursor.moveToNext();
    }
    
    public void closePlaylistSongsCursor()
    {
    	if (playlistSongsCursor != null)
    		playlistSongsCursor.close();
    }
    
    public long getPlaylistSongEntryId()
    {
    	return playlistSongsCursor.getLong(playlistSongIDColumn);
    }
    
}
