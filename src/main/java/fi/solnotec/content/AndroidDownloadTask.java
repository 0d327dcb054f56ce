/*
 * Wraps one download run by the system DownloadManager. It holds the source, the destination and
 * the notification settings, enqueues a request, and polls the request's row to turn byte counts
 * into a rounded percentage. Percentages and status codes go to every registered listener through
 * one callback. downloadRef is -1 while no system download is known, and AndroidDownloader uses it
 * to decide whether the task is ongoing. Tasks are built and driven by AndroidDownloader, which
 * calls the polling and finishing methods.
 */
package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidDownloadTask {
	private static final String TAG = "AndroidDownloadTask";
	/**
	 * The status codes are negative for errors and 1001 or above for states. This keeps them
	 * outside 0–100, so they share the progress callback with percentages without clashing.
	 */
	public static final int DOWNLOAD_FAILED = -1000;
	public static final int DOWNLOADER_ERROR_GENERAL = -1001;
	public static final int DOWNLOADER_ERROR_SECURITY = -1002;
	public static final int DOWNLOADER_ERROR_LICENSE = -1003;
	public static final int DOWNLOADER_ERROR_BADURI = -1004;
	public static final int DOWNLOAD_COMPLETE = 1001;
	public static final int DOWNLOAD_EXIT = 1002;
	public static final int DOWNLOAD_ONGOING = 1003;
	public static final int DOWNLOAD_INDETERMINATE = 1005;
	public static final int DOWNLOAD_START = 1006;	
	public String sourceUri;
	public String destinationUri;
	public String destinationDirType = "";
	public String title;
	public String description;
	public int notificationVisibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
	protected AndroidDownloader.DownloadDestinationType destinationType;
	
	protected Context mContext;
	protected DownloadManager mDownloadManager;
	
	/**
	 * A value of -1 means nothing has been enqueued or adopted. Otherwise it holds the
	 * DownloadManager id.
	 */
	protected long downloadRef = -1;
	protected List<DownloadProgressListener> listeners = new ArrayList<DownloadProgressListener>();

	public interface DownloadProgressListener {
		public void onDownloadProgress(AndroidDownloadTask task, int progress);
	}
	
	AndroidDownloadTask(Context context, AndroidDownloader.DownloadDestinationType destType) {
		mContext = context;
		mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		destinationType = destType;
	}
	
	/**
	 * Only an EXTERNAL_PUBLIC destination resolves to a file. The other types return null, so
	 * callers cannot check whether they already exist.
	 */
	public File getDestinationFile() {
		if(destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
			File publicDir = Environment.getExternalStoragePublicDirectory(destinationDirType);
			if(publicDir != null) {
				File file = new File(publicDir.getPath() + File.separator + destinationUri);
				return file;
			}
		}
		return null;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setDescription(String desc) {
		description = desc;
	}
	
	public void setNotificationVisibility(int visibility) {
		notificationVisibility = visibility;
	}
	
	/**
	 * Scans the running system downloads for one with the same source URI and adopts its id, title
	 * and description. If several match, the last row wins. Returns whether any matched.
	 */
	protected synchronized boolean findRunningDownload() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_RUNNING); 
		Cursor cursor = mDownloadManager.query(query);
	
		boolean existingDownloadFound = false;
		try {
			cursor.moveToFirst();
			int count = cursor.getCount();
			for(int i=0; i < count; ++i) {
				cursor.moveToPosition(i);
				String downloadURI = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));	
				if(downloadURI.equals(sourceUri)) {
					String id = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
					String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					Logger.logD(TAG, "Download found, id = " + id + ", uri = " + downloadURI + ", Local filename = " + localFilename + ")");
					existingDownloadFound = true;
					downloadRef = Long.parseLong(id);
					title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
					description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
				}
			}
		} finally {
			cursor.close();
		}
		return existingDownloadFound;
	}
	
	protected synchronized void onDownloadProgress() {
		if(downloadRef != -1) {	        
	        DownloadManager.Query query = new DownloadManager.Query();
	        query.setFilterById(downloadRef); 
	        Cursor cursor = mDownloadManager.query(query);
	        try {
	            // No row when the download was cancelled or removed
	            if (!cursor.moveToFirst()) {
	                return;
	            }
	
	            // column for download  byte size all download
	            double totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	            // A total of zero or less means the size is not yet known, so listeners get
	            // DOWNLOAD_INDETERMINATE instead of a percentage.
	            if(totalBytes > 0) {
	                cursor.moveToFirst();
	                // column for current byte download
	                double downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

	                if (downloadedBytes == -1) {
	                	return;
	                }
	                int percentProgress = 0;
	                // Rounds to the nearest percent. For example, 1023 of 2048 bytes gives 49.95 +
	                // 0.5, which truncates to 50.
	                if(totalBytes != 0) percentProgress =  (int) (100.0 * downloadedBytes / (float) totalBytes + 0.5);
	                
	                onDownloadProgress(percentProgress);
	            }
	            else onDownloadProgress(DOWNLOAD_INDETERMINATE);
	        } finally {
	            cursor.close();
	        }
		}
	}
	
	/**
	 * Listeners run on the caller's thread while the task's lock is held. When called from the
	 * progress poll, that thread is the downloader's timer thread.
	 */
	protected synchronized void onDownloadProgress(int progress) {
		for(DownloadProgressListener listener : listeners) {
			listener.onDownloadProgress(this, progress);
		}
	}
	
	protected synchronized void startDownload() {
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sourceUri));

		request.setNotificationVisibility(notificationVisibility);			
		request.setDescription(description);
		request.setTitle(title);

		// Parent folders are created before enqueueing, but only for destinations that resolve to
		// a file.
		File destFile = getDestinationFile();
		if (destFile != null) {
			File destDirectory = destFile.getParentFile();
			if (!destDirectory.exists()) destDirectory.mkdirs();
		}

		if(destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PUBLIC) {
			request.setDestinationInExternalPublicDir(destinationDirType, destinationUri);
		}
		else if(destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_FILES) {
			request.setDestinationInExternalFilesDir(mContext, destinationDirType, destinationUri);
		}
		else if(destinationType == AndroidDownloader.DownloadDestinationType.EXTERNAL_PATH) {
			request.setDestinationUri(Uri.parse(destinationUri));
		}
		
		// A SecurityException is reported to listeners as DOWNLOADER_ERROR_SECURITY rather than
		// thrown, and downloadRef stays at its earlier value.
		try {
			downloadRef = mDownloadManager.enqueue(request);
			Logger.logD(TAG, "Download started, refId = " + downloadRef);
			onDownloadProgress(DOWNLOAD_START);
		} catch (SecurityException e) {
			Logger.logD(TAG, Log.getStackTraceString(e));
			onDownloadProgress(DOWNLOADER_ERROR_SECURITY);
		}	
	}
	
	protected synchronized void finishDownload() {
		// Resetting the reference first makes the task stop counting as ongoing before listeners
		// hear of completion.
		downloadRef = -1;	
		onDownloadProgress(DOWNLOAD_COMPLETE);
	}
	
}
