/*
 * Hosts the Unity player and owns the helper objects that Unity reaches through the getters.
 * onCreate publishes the activity in the static context field before building the helpers, whose
 * code reads it. onStart starts and binds the music service once, and the connection callback
 * stores the service and requests audio focus. onActivityResult hands the two Authentication
 * request codes back to that object.
 */
package com.pribeza.beatniks;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

public class BeatniksActivity extends UnityPlayerNativeActivity
{
	// Load the native audio plugin
	static 
	{
		// A failed load is logged and not rethrown, so class initialisation still completes.
		try
		{
			System.loadLibrary("fmod");
			System.loadLibrary("fmodstudio");
			System.loadLibrary("HmxAudioPlugin"); 
		}
		catch (UnsatisfiedLinkError e)
		{
		    Log.d("Unity", "Native code library failed to load.\n" + e);
		}
	}
	/**
	 * Static reference that the helper classes use to reach the activity. It holds the most
	 * recently created instance.
	 */
	public static BeatniksActivity context;
    public String unityMusicPlayerName = "";
    private MusicPlayerService musicPlayer;
    private Intent playIntent;
    MusicLibrary musicLibrary;
    private Authentication authentication;
    private SongCreditor songCreditor;
    private SFX sfx;
    private Downloader downloader;
    boolean isForeground;
	
	//connect to the service
    private ServiceConnection musicConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to MusicPlayerService.MusicBinder to get the service instance,
            // and audio focus is requested as soon as it connects.
            MusicPlayerService.MusicBinder binder = (MusicPlayerService.MusicBinder)service;
            //get service
            musicPlayer = binder.getService();
            musicPlayer.GetAudioFocus();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    Log.d("Unity", "Beatniks custom activity launched");
	    // Must be set before the helpers below are built, because the Authentication and
	    // Downloader constructors read it.
	    context = this;
	    musicLibrary = new MusicLibrary();
	    authentication = new Authentication();
	    songCreditor = new SongCreditor();
	    downloader = new Downloader();
	    sfx = new SFX();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pending downloads are removed from the system download manager. The service is unbound
		// only if onStart bound it.
		if (downloader != null)
			downloader.cancelPendingRequests();
		if (playIntent != null)
			unbindService(musicConnection);
	}
	
	public void setUnityMusicPlayerName(String name)
	{
		unityMusicPlayerName = name;
	}

	public MusicLibrary getMusicLibrary()
	{
		return musicLibrary;
	}
	
	public MusicPlayerService getMusicPlayer()
	{
		return musicPlayer;
	}
	
	public Authentication getAuthentication()
	{
		return authentication;
	}
	
	public SongCreditor getSongCreditor()
	{
		return songCreditor;
	}
	
	public SFX getSFX()
	{
		return sfx;
	}
	
	public Downloader getDownloader()
	{
		return downloader;
	}
	
	public boolean getIsForeground()
	{
		return isForeground; 
	}
	
	@SuppressLint("InlinedApi")
	public void onResume() 
	{
	    super.onResume();
	    // isForeground is true between onResume and onPause. Audio focus is requested again if the
	    // service is already bound. On KitKat and later, the navigation and status bars are hidden
	    // using sticky immersive mode.
	    isForeground = true;
	    if (musicPlayer != null)
	    	musicPlayer.GetAudioFocus();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
	    {
	        View v = this.findViewById(android.R.id.content);
	        v.setSystemUiVisibility(
	        		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
	        		View.SYSTEM_UI_FLAG_FULLSCREEN | 
	        		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
	}
	
	
	public void onPause() 
	{
		super.onPause();
		isForeground = false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		//start and bind the service when the activity starts
		if(playIntent==null)
		{
		    playIntent = new Intent(this, MusicPlayerService.class);
		    bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
		    startService(playIntent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Consent results count only on RESULT_OK. Sign-in resolution results trigger a reconnect
		// whatever the result code.
		if (requestCode == Authentication.AUTH_CODE_REQUEST_CODE && resultCode == RESULT_OK && authentication != null)
		{
			Log.d("Unity", "Retrying authentication");
			authentication.retryAuthentication();
		}
		else if (requestCode == Authentication.AUTH_SIGN_IN)
		{
			if (authentication != null)
			{
				authentication.signInActivityResult();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Called when there's a low memory warning
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Unity is told of memory pressure by a message to the SceneMgr object.
		UnityPlayer.UnitySendMessage("SceneMgr", "OnLowMemoryMsg", "");
	}
}
