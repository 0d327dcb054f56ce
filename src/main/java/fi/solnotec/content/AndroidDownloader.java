/*
 * Coordinates downloads keyed by source URI, keeping at most one task per URI, with any number of
 * listeners per task. startDownload either joins a listener to an existing task, adopts a system
 * download already running for the URI, reports completion at once when the public destination
 * file exists, or enqueues a new request. While any task has both listeners and a download
 * reference, the instance is registered for completion broadcasts and, unless paused, a one-second
 * timer polls every task's progress. updateDownloadProgressReceiver is called after each change to
 * bring the receiver and timer in line with the tasks.
 */
package fi.solnotec.content;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidDownloader extends BroadcastReceiver {
	private static final String TAG = "FileDownloader";
	public static enum DownloadDestinationType {EXTERNAL_FILES, EXTERNAL_PUBLIC, EXTERNAL_PATH};
	
	/**
	 * Static, so only one receiver registration is tracked per process. An instance whose register
	 * call finds it already set does not register itself.
	 */
	public static BroadcastReceiver mDCReceiver = null;
	private Context mContext;
	private DownloadManager mDownloadManager;
	private Map<String, AndroidDownloadTask> mDownloadTasks;
	private Timer mDownloadProgressTimer;
	private boolean mPaused = false;
	
	public AndroidDownloadTask createDownloadTaskToExternalPublic(String sourceUri, String dirType, String destUri) {
		AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PUBLIC);
		task.sourceUri = sourceUri;
		task.destinationDirType = dirType;
		task.destinationUri = destUri;
		return task;
	}
	
	public AndroidDownloadTask createDownloadTaskToExternalFiles(String sourceUri, String dirType, String destUri) {
		AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_FILES);
		task.sourceUri = sourceUri;
		task.destinationDirType = dirType;
		task.destinationUri = destUri;
		return task;
	}
	
	public AndroidDownloadTask createDownloadTaskToExternalPath(String sourceUri, String destUri) {
		AndroidDownloadTask task = new AndroidDownloadTask(mContext, DownloadDestinationType.EXTERNAL_PATH);
		task.sourceUri = sourceUri;
		// A path destination has no directory type, and destUri is parsed as a complete URI.
		task.destinationDirType = "";
		task.destinationUri = destUri;
		return task;
	}
	
	public AndroidDownloader(Context context) {
		mDownloadTasks = new HashMap<String, AndroidDownloadTask>();
		init(context);
	}
	
	public void init(Context context) {
		mContext = context;
		mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	public void onPause() {
		mPaused = true;
		updateDownloadProgressReceiver();
	}
	
	public void onResume() {
		mPaused = false;
		updateDownloadProgressReceiver();
	}
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A missing id extra reads as -1, and then nothing is matched.
            long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1); 
            Logger.logD(TAG, "Download Complete, refId = " + refId);
            if(refId != -1) {
            	for(AndroidDownloadTask task : mDownloadTasks.values()) {
            		if(task.downloadRef == refId) {
            			task.finishDownload();
            			mDownloadTasks.remove(task.sourceUri);
            			// The break is needed because the map was just changed, so the loop must
            			// not advance its iterator again.
            			break;
            		}
            	}
            	updateDownloadProgressReceiver();
            }
		}
	}
	
	private synchronized int getOngoingDownloadsWithListenersCount() {
		int count = 0;
		for(AndroidDownloadTask task : mDownloadTasks.values()) {
			if(task.listeners.size() > 0 && task.downloadRef != -1) count++;
		}
		return count;
	}
	
	/**
	 * Completion broadcasts stay registered while paused so finished downloads are still seen.
	 * Only the progress timer stops.
	 */
	private synchronized void updateDownloadProgressReceiver() {
		int ongoingDownloadsWithListeners = getOngoingDownloadsWithListenersCount();
		
		if(ongoingDownloadsWithListeners > 0) registerDownloadCompleteReceiver();
		else unregisterDownloadCompleteReceiver();
		
		if(ongoingDownloadsWithListeners > 0 && !mPaused) startDownloadProgressTimer();
		else stopDownloadProgressTimer();
	}
	
	private void registerDownloadCompleteReceiver() {
		if(mDCReceiver == null) {
			Logger.logD(TAG, "Registering DownloadCompleteReceiver");
			IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			mContext.registerReceiver(this, intentFilter);
			mDCReceiver = this;
		}
	}
	
	private void unregisterDownloadCompleteReceiver() {
		if(mDCReceiver != null) {
			Logger.logD(TAG, "Unregistering DownloadCompleteReceiver");
			mContext.unregisterReceiver(mDCReceiver);
			mDCReceiver = null;
		}
	}
	
	private synchronized void startDownloadProgressTimer() {
		if(mDownloadProgressTimer == null) {
			mDownloadProgressTimer = new Timer();
			// The first poll runs one second after scheduling and then every second. It locks the
			// downloader so the task map cannot change under the loop.
			mDownloadProgressTimer.schedule(new TimerTask() {
		        @Override
		        public void run() {
		        	synchronized (AndroidDownloader.this) {
		        		for(AndroidDownloadTask task : mDownloadTasks.values()) {
		        			task.onDownloadProgress();
		        		}
		        	}
		        }
		    }, 1000L, 1000L);
		}
	}
	
	private void stopDownloadProgressTimer() {
		if(mDownloadProgressTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and the next start
			// creates a new one.
			mDownloadProgressTimer.cancel();
			mDownloadProgressTimer.purge();
			mDownloadProgressTimer = null;
		}
	}
	
	
	public synchronized int startDownload(AndroidDownloadTask task, AndroidDownloadTask.DownloadProgressListener listener) {
		// A null task is reported as a bad URI, and nothing is registered.
		if(task == null) return AndroidDownloadTask.DOWNLOADER_ERROR_BADURI;
		if(!mDownloadTasks.containsKey(task.sourceUri)) {
			task.listeners.add(listener);
			mDownloadTasks.put(task.sourceUri, task);
			
			// Adopting a system download already running for this URI avoids enqueueing a second
			// copy.
			if(task.downloadRef == -1 && task.findRunningDownload()) {
				updateDownloadProgressReceiver();
				return AndroidDownloadTask.DOWNLOAD_ONGOING;
			}
			
			File destFile = task.getDestinationFile();
			// Only public destinations can be found on disk, so the other destination types always
			// enqueue a new download.
			if(destFile == null || !destFile.isFile()) {
				task.startDownload();
				updateDownloadProgressReceiver();
				return AndroidDownloadTask.DOWNLOAD_START;
			}
			else {
				// An existing file counts as done. Listeners hear DOWNLOAD_COMPLETE during this
				// call and the task is dropped straight away.
				task.finishDownload();
				mDownloadTasks.remove(task.sourceUri);
				updateDownloadProgressReceiver();
				return AndroidDownloadTask.DOWNLOAD_COMPLETE;
			}
		}
		else {
			// The task passed in is discarded, and the listener joins the task already tracked for
			// the URI.
			AndroidDownloadTask existingTask = mDownloadTasks.get(task.sourceUri);
			existingTask.listeners.add(listener);
			return AndroidDownloadTask.DOWNLOAD_ONGOING;
		}
	}
	
	public synchronized void cancelDownload(String sourceUri, AndroidDownloadTask.DownloadProgressListener listener) {
		if(!mDownloadTasks.containsKey(sourceUri)) {
			Log.w(TAG, "Tried to cancel download for non-existing download. URI = " + sourceUri);
			return;
		}
		AndroidDownloadTask task = mDownloadTasks.get(sourceUri);
		task.listeners.remove(listener);
		// The system download is removed only when its last listener leaves, and an unknown URI is
		// logged and ignored.
		if(task.listeners.size() == 0) {
			if(task.downloadRef != -1) mDownloadManager.remove(task.downloadRef);
			mDownloadTasks.remove(sourceUri);
		}
		updateDownloadProgressReceiver();
	}
	
}
