/*
 * Keeps a list of downloads keyed by a caller-chosen id and runs them through the system
 * DownloadManager. enqueueDownload only records an entry, and beginDownloading submits every entry
 * and stores the id the manager returns. Nothing updates on its own. The caller polls updateStatus
 * for an id, which queries the manager and writes progress, done, paused and error flags into the
 * entry. The isDone, isPaused, hadError, hadDiskFullError and getProgress getters then read those
 * stored values. Each lookup uses the first entry whose id string is equal.
 */
package com.pribeza.beatniks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class Downloader 
{
	/**
	 * Null until beginDownloading runs. updateStatus needs it to be set, and cancelPendingRequests
	 * does nothing without it.
	 */
	private DownloadManager downloadManager;
    private ArrayList <DownloadInfo> downloadQueue;
    /**
     * State for one download. downloadId is the manager's id, and the flags and progress change
     * only in checkStatus.
     */
    private class DownloadInfo
    {
    	public long downloadId;
        public String id, inURL, outPath;
        public boolean isDone, isPaused, hadError, diskFullError;
        public float progress;
    }
    
    public Downloader()
    {
    	// Field initialisers run before this constructor body, so downloadReceiver is already
    	// non-null when it is registered.
    	IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    	BeatniksActivity.context.registerReceiver(downloadReceiver, filter);
        downloadQueue = new ArrayList<DownloadInfo>();
    }
    
    public void enqueueDownload(String id, String inURL, String outPath)
    {
    	DownloadInfo di = new DownloadInfo();
        di.id = id;
        di.inURL = inURL;
        di.outPath = outPath;
        di.isDone = false;
        di.hadError = false;
        di.progress = 0f;
        di.isPaused = false;
        di.diskFullError = false;
        downloadQueue.add(di);
    }
    
    /**
     * Removes from the manager every entry whose isDone is still false. This includes downloads
     * that finished but were never polled through updateStatus.
     */
    public void cancelPendingRequests()
    {
    	// Cancel all non-completed downloads: only used on exit
    	if (downloadManager != null)
    	{
    		for (DownloadInfo di : downloadQueue)
        	{
        		if (di.isDone == false)
        			downloadManager.remove(di.downloadId);
        	}
    	}
    }
    
    public void clearQueue()
    {
    	downloadQueue.clear();
    }
    
    public void beginDownloading()
    {
        downloadManager = (DownloadManager) BeatniksActivity.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Every entry in the queue is submitted on each call, and its downloadId is replaced by
        // the new manager id.
        for (DownloadInfo di : downloadQueue)
        	di.downloadId = download(di.id, di.inURL, di.outPath);
    }
    
    /**
     * Lookups scan the queue for the first entry with this id. An unknown id is logged and
     * answered with false here and in isPaused, with true in hadError and hadDiskFullError, and
     * with 0 in getProgress.
     */
    public boolean isDone(String id)
    {
    	for (DownloadInfo di : downloadQueue)
        	if (di.id.equals(id))
        		return di.isDone;
    	Log.e("Unity", "Asking for the done status of a file not in download list!: " + id);
    	return false;
    }
    
    public boolean isPaused(String id)
    {
    	for (DownloadInfo di : downloadQueue)
        	if (di.id.equals(id))
        		return di.isPaused;
    	Log.e("Unity", "Asking for the pause status of a file not in download list!: " + id);
    	return false;
    }
    
    public boolean hadError(String id)
    {
    	for (DownloadInfo di : downloadQueue)
        	if (di.id.equals(id))
        		return di.hadError;
    	Log.e("Unity", "Asking for the error status of a file not in download list!: " + id);
    	return true;
    }
    
    public boolean hadDiskFullError(String id)
    {
    	for (DownloadInfo di : downloadQueue)
        	if (di.id.equals(id))
        		return di.diskFullError;
    	Log.e("Unity", "Asking for the disk full error status of a file not in download list!: " + id);
    	return true;
    }
    
    public float getProgress(String id)
    {
    	for (DownloadInfo di : downloadQueue)
        	if (di.id.equals(id))
        		return di.progress;
    	Log.e("Unity", "Asking for the progress of a file not in download list!: " + id);
    	return 0f;
    }

    /**
     * Builds a request that may use Wi-Fi or mobile data but not roaming, with the id as the
     * notification title and description. Returns the manager's id for the request.
     */
    long download(String id, String inURL, String outPath)
    {
		 Uri Download_Uri = Uri.parse(inURL);
		 DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

		 //Restrict the types of networks over which this download may proceed.
		 request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

		 //Set whether this download may proceed over a roaming connection.
		 request.setAllowedOverRoaming(false);

		 //Notification
		 request.setTitle(id);
		 request.setDescription(id);

		 //Set the local destination for the downloaded file to a path within the application's external files directory
		Uri uri =  Uri.parse(outPath);
		 request.setDestinationUri(uri);
		 // Takes the part after the last "/files/" folder: ".../files/songs/a.ogg" gives
		 // "songs/a.ogg". This call replaces the destination URI set above. Without "/files/" in the
		 // path, the parsed outPath stays the destination.
		 int lastIndex = outPath.lastIndexOf("/files/");
		 if (lastIndex >= 0)
		 {
			 // Adding 7 skips the seven characters of "/files/" itself.
			 String subString = outPath.substring(lastIndex+7);
			 request.setDestinationInExternalFilesDir(BeatniksActivity.context, "", subString);
		 }
		 else
		 {
			 Log.e("Unity", "Error enqueuing download");
		 }
		 //Enqueue a new download and save the referenceId
		 return downloadManager.enqueue(request);
    }
      
    /**
     * An unknown id is logged and ignored. Otherwise the manager is queried for the entry's
     * downloadId, and only a cursor that has a row is passed to checkStatus. The cursor is closed
     * either way. beginDownloading must have set downloadManager first.
     */
    public void updateStatus(String id)
 	{
    	DownloadInfo di = null;
    	for (DownloadInfo d : downloadQueue)
        	if (d.id.equals(id))
        	{
        		di = d;
        		break;
        	}
    	if (di == null)
    	{
    		Log.e("Unity", "No enqueued download with id " + id);
    		return;
    	}
 		  //PERFORM A QUERY
 		  DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
 		  //set the query filter to our previously Enqueued download
 		  myDownloadQuery.setFilterById(di.downloadId);
 
 		  //Query the download manager about downloads that have been requested.
 		  Cursor cursor = downloadManager.query(myDownloadQuery);
 		  if(cursor!=null)
 		  {
 		   if(cursor.moveToFirst())
 		   {
 		    checkStatus(cursor, di);
 		   }
 		   cursor.close();
 		  }
	}
    
    /**
     * Reads the status, the reason, and the total and downloaded byte counts from the current row,
     * then folds them into the entry.
     */
    private void checkStatus(Cursor cursor, DownloadInfo di) 
    {

        //column for status
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = cursor.getInt(columnIndex);
        //column for reason code if the download failed or paused
        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = cursor.getInt(columnReason);
        int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        long filesize = cursor.getLong(sizeIndex);
        int soFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        long downloadedSoFar = cursor.getLong(soFarIndex);
        
        // 512 of 2048 bytes gives 0.25. The total is -1 until it is known; progress then stays.
        if (filesize > 0)
        	di.progress = (float)downloadedSoFar/(float)filesize;
        // Success marks the entry done. Paused, pending and running only set or clear isPaused.
        // Failure sets hadError, and also diskFullError when the reason is insufficient space.
        // Nothing here clears either error flag later.
        switch (status) 
        {
	        case DownloadManager.STATUS_SUCCESSFUL:
	        	di.isDone = true;
	            di.isPaused = false;
	        	break;
	        case DownloadManager.STATUS_PAUSED:
	        	di.isPaused = true;
	            switch (reason) 
	            {
		            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
		            	break;
		            case DownloadManager.PAUSED_UNKNOWN:
		            	break;
		            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
		            	break;
		            case DownloadManager.PAUSED_WAITING_TO_RETRY:
		            	break;
	            }
	        	break;
	        case DownloadManager.STATUS_PENDING:
	            di.isPaused = false;
	        	break;
	        case DownloadManager.STATUS_RUNNING:
	            di.isPaused = false;
	        	break;
	        case DownloadManager.STATUS_FAILED:
	        	// TODO: treat errors differently based on cause
	        	switch (reason)
	        	{
		        	case DownloadManager.ERROR_CANNOT_RESUME:
		        	case DownloadManager.ERROR_DEVICE_NOT_FOUND:
		        	case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
		        	case DownloadManager.ERROR_FILE_ERROR:
		        	case DownloadManager.ERROR_HTTP_DATA_ERROR:
		        		break;
		        	case DownloadManager.ERROR_INSUFFICIENT_SPACE:
		        		di.diskFullError = true;
		        		break;
		        	case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
		        	case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
		        	case DownloadManager.ERROR_UNKNOWN:
		        		break;
	        	}
	        	di.hadError = true;
	        	break;
        }
    }
    
    // Broadcast receiver to track download completion events
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() 
    {

    	@Override
        public void onReceive(Context context, Intent intent) 
    	{
    		// Completion broadcasts only log the id of the matching entry; done status is recorded
    		// solely by updateStatus. -1 is used when the intent lacks the download id extra.
    		long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
    		for (DownloadInfo di : downloadQueue)
    			if (di.downloadId == referenceId)
    			{
    				Log.d("Unity", "Finished downloading " + di.id);
    				break;
    			}
        }
    };
}
