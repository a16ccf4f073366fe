/*
 * Wraps a Google Play services client with the Plus API and login scope, and reports results to a
 * Unity object by name through UnityPlayer.UnitySendMessage. connect starts the client. A failed
 * connection stores its ConnectionResult and then either launches the resolution activity under
 * AUTH_SIGN_IN or shows an error dialog, and the hosting activity calls signInActivityResult to
 * reconnect. getAuthorizationCode asks for a token for the signed-in account. When the user must
 * first approve access, it launches a consent activity under AUTH_CODE_REQUEST_CODE and stops
 * further requests until retryAuthentication clears isRetrying. getFriends loads visible people
 * page by page into friendList and signals Unity when paging ends.
 */
package com.pribeza.beatniks;

import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;

public class Authentication implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult>
{
	/**
	 * Request codes passed to startActivityForResult. BeatniksActivity.onActivityResult matches
	 * them to send results back to retryAuthentication or signInActivityResult.
	 */
	public static final int AUTH_CODE_REQUEST_CODE = 2000;
	public static final int AUTH_SIGN_IN = 2001;
	/**
	 * Set once a consent activity has been launched. While it is true, getAuthorizationCode
	 * returns null without contacting the server.
	 */
	private boolean isRetrying = false;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Every UnitySendMessage call in this class goes to whatever name this holds at the time, as
	 * set by setUnityAuthenticationObject.
	 */
	private String unityAuthenticationObjectName;
	ArrayList <String> friendList;

	private ConnectionResult mConnectionResult;
	/**
	 * True while a sign-in resolution activity is open, so the connection failure that follows it
	 * is not resolved a second time.
	 */
	boolean mIntentInProgress;

	// Constructor
	public Authentication()
	{
		Log.d("Unity", "Creating auth object");

		// Create the google api client
		mGoogleApiClient = new GoogleApiClient.Builder(BeatniksActivity.context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Plus.API)
        .addScope(Plus.SCOPE_PLUS_LOGIN)
        .build();
	}
	
	/**
	 * Returns the token string from GoogleAuthUtil for the account name read from
	 * mGoogleApiClient. It returns null on any failure or while a retry is pending.
	 */
	public String getAuthorizationCode()
	{
		Log.d("Unity", "Getting authorization code...");
		// Our access code
		String code = null;
		
		// While a retry is pending no token is requested
		if (isRetrying == false)
		{
			try
			{
				String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
				code = GoogleAuthUtil.getToken(BeatniksActivity.context, Plus.AccountApi.getAccountName(mGoogleApiClient), scope);
			}
			catch (IOException transientEx)
		    {
		    	Log.d("Unity", "Transient ex!");
		    	return code;
		    }
		    catch (UserRecoverableAuthException e)
		    {
		    	// Set before the consent screen is launched, so calls made before the user answers
		    	// return null. Only a RESULT_OK from that activity reaches retryAuthentication,
		    	// which clears the flag.
		    	isRetrying = true;
		    	Log.d("Unity", "Recoverable ex!");
		    	// User need to authorize our app. Throw up a window with our permissions.
		        BeatniksActivity.context.startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
		        return code;
		    }
		    catch (GoogleAuthException authEx)
		    {
		    	Log.d("Unity", "Auth ex!");
		    	Log.d("Unity", authEx.getMessage());
		    	return code;
		    }
		    catch (Exception e)
		    {
		    	Log.d("Unity", "Unknown authorization code exception!");
		    	Log.d("Unity", e.getMessage());
		    	code = null;
		    	return code;
		    }
		    Log.d("Unity", "Returning code " + code);
		}
		
	    return code;
	}
	
	/**
	 * Clears mIntentInProgress so a later failure is resolved afresh, then tells Unity that the
	 * connection succeeded.
	 */
	@Override
    public void onConnected(Bundle connectedHint) 
	{
		Log.d("Unity", "Successful connection");
		Log.d("Unity", Plus.AccountApi.getAccountName(mGoogleApiClient));
		mIntentInProgress = false;
		UnityPlayer.UnitySendMessage(unityAuthenticationObjectName, "OnGooglePlayConnectionSucceededMsg", "");
    }
	@Override
	public void onConnectionSuspended(int cause) 
	{
		Log.d("Unity", "Suspend");
        Log.d("Unity", "Suspended connection");
    }
	
	public void setUnityAuthenticationObject(String objectName)
	{
		unityAuthenticationObjectName = objectName;
	}
	
	/**
	 * The activity calls this when the consent screen returns RESULT_OK. Clearing isRetrying lets
	 * the next getAuthorizationCode call request the token again, and Unity receives
	 * OnRetryAuthenticationMsg.
	 */
	public void retryAuthentication()
	{
		Log.d("Unity", "Retry");
		isRetrying = false;
		UnityPlayer.UnitySendMessage(unityAuthenticationObjectName, "OnRetryAuthenticationMsg", "");
	}
	
	public boolean isConnected()
	{
		return mGoogleApiClient.isConnected();
	}
	
	public void connect()
	{
		Log.d("Unity", "Connect");
		// Skips connect while a connection is already under way or up, so repeated calls do not
		// restart it.
		if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
			mGoogleApiClient.connect();
	}
	
	public void disconnect()
	{
		Log.d("Unity", "Disconnect");
		if (!mGoogleApiClient.isConnecting() && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}
	
	/**
	 * Returns the signed-in person's ID, or an empty string when the client reports no current
	 * person.
	 */
	public String getPlusId()
	{
		Person p =  Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (p != null)
			return p.getId();
		else
			return "";
	}
	
	public boolean getRetrying()
	{
		return isRetrying;
	}
	
	/**
	 * Starts from a fresh list and loads the first page with a null page token. onResult appends
	 * later pages and ends with friendRetrievalComplete.
	 */
	public void getFriends()
	{
		friendList = new ArrayList <String> ();
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(this);
	}
	
	public void friendRetrievalComplete()
	{
		UnityPlayer.UnitySendMessage(unityAuthenticationObjectName, "OnFriendListCompleted", "");
	}
	
	/**
	 * getFriends must have run first, because friendList is null until then. The count can still
	 * grow while pages are arriving.
	 */
	public int getNumFriends()
	{
		return friendList.size();
	}
	
	public String getFriend(int i)
	{
		return friendList.get(i);
	}
	
    /**
     * With a resolution, this launches its intent under AUTH_SIGN_IN and sets mIntentInProgress.
     * Without one, it shows the Play services error dialog for the error code when such a dialog
     * exists.
     */
    private void resolveSignInError() 
    {
    	Log.d("Unity", "Resolving sign in error");
        if (mConnectionResult.hasResolution())
        {
            try 
            {
            	Log.d("Unity", "Has resolution!");
                mIntentInProgress = true;
                BeatniksActivity.context.startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
                		AUTH_SIGN_IN, null, 0, 0, 0);
            } 
            catch (IntentSender.SendIntentException e) 
            {
            	Log.d("Unity", "Exception!");
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
        else
        {
	    	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(mConnectionResult.getErrorCode(), BeatniksActivity.context,
	    			AUTH_SIGN_IN);
	        if (errorDialog != null)
	        	errorDialog.show();
        	Log.d("Unity", "No has resolution!");
        }
    }


	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		Log.d("Unity", "Connection failed");
		// When no resolution is open, the failure is resolved. A failure that arrives while one is
		// open only clears the flag, so it is not launched again. Unity is told of the failure in
		// both cases.
		if (!mIntentInProgress) 
		{
			// store mConnectionResult
			mConnectionResult = result;
			resolveSignInError();
		}
		else
		{
			mIntentInProgress = false;
		}
	    Log.d("Unity", "Failed connection: " + result);
	    
	    UnityPlayer.UnitySendMessage(unityAuthenticationObjectName, "OnGooglePlayConnectionFailedMsg", "");
	}
	
	/**
	 * Reconnects after the sign-in resolution activity returns, whatever its result code, unless a
	 * connection is already under way.
	 */
	public void signInActivityResult()
	{
		Log.d("Unity", "Sign in activity result");
		if (!mGoogleApiClient.isConnecting()) 
		{
		    mGoogleApiClient.connect();
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) 
	{
		// Each successful page adds its person IDs and closes the buffer even if reading throws.
		// It then requests the next page while a non-empty token remains. A failed page stops
		// paging, and Unity is told the list is complete with whatever IDs were gathered so far.
		if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) 
		{
		    PersonBuffer personBuffer = peopleData.getPersonBuffer();
		    try 
		    {
		        int count = personBuffer.getCount();
		        for (int i = 0; i < count; i++) 
		        {
		        	friendList.add(personBuffer.get(i).getId());
		        }
		    } 
		    finally 
		    {
		        personBuffer.close();
		    }

		    String nextPageToken = peopleData.getNextPageToken();
		    if (nextPageToken != null && !nextPageToken.isEmpty())
		    {
		        Plus.PeopleApi.loadVisible(mGoogleApiClient, nextPageToken).
		                setResultCallback(this);
		    } 
		    else 
		    {
		    	friendRetrievalComplete();
		    }
		} 
		else 
		{
		    Log.e("Unity", "Error requesting visible circles: " + peopleData.getStatus());
		    friendRetrievalComplete();
		}
	}

}
