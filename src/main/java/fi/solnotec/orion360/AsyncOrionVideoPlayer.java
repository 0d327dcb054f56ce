/*
 * Wraps an OrionVideoPlayer so that its commands run one at a time on a dedicated HandlerThread,
 * and relays its callbacks as UI_MSG_* codes to a MessageListener on the thread that built this
 * object. Start, pause, seek and initialize requests are posted to PlayerHandler, which queues
 * them and runs the next one only after UIHandler has cleared mCommandInProgress on the matching
 * player event. Player callbacks on this object post to UIHandler, which updates the shared state
 * under mCommandLock, notifies the listener and then posts an empty command so the player thread
 * drains its queue. Start, pause, seek and release requests are dropped until initializePlayer has
 * created the player thread. Re-initializing goes through a release round trip that quits the
 * thread before a new one is started.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import fi.solnotec.log.Logger;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs an OrionVideoPlayer on a dedicated player thread and reports its events
 * to a listener on the thread that created this object.
 */
class AsyncOrionVideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener{
    private static final String TAG = "AsyncOrionVideoPlayer";

    // Handler messages for the player thread
    private static final int PLAYER_MSG_NULL = 0;
    private static final int PLAYER_MSG_START = 1;
    /**
     * Bypasses the command queue and is handled as soon as it arrives, even while another command
     * is in progress.
     */
    private static final int PLAYER_MSG_RELEASE = 2;
    private static final int PLAYER_MSG_PAUSE = 3;
    private static final int PLAYER_MSG_INITIALIZE = 4;
    private static final int PLAYER_MSG_PREPARE = 5;
    private static final int PLAYER_MSG_SEEK = 6;
    private static final int PLAYER_MSG_ERROR = 7;
    private static final int PLAYER_MSG_COMPLETION = 8;
    private static final int PLAYER_MSG_CREATE = 9;
    private static final int PLAYER_MSG_PREPARED = 10;
    private static final int PLAYER_MSG_RELEASED = 11;

    // Handler messages for the UI thread
    static final int UI_MSG_PREPARED = 12;
    static final int UI_MSG_RELEASED = 13;
    static final int UI_MSG_COMPLETED = 14;
    static final int UI_MSG_STARTED = 15;
    static final int UI_MSG_PAUSED = 16;
    static final int UI_MSG_SEEKCOMPLETED = 17;
    static final int UI_MSG_SIZECHANGED = 18;
    static final int UI_MSG_ERROR = 19;
    static final int UI_MSG_BUFFERING_START = 21;
    static final int UI_MSG_BUFFERED = 22;
    static final int UI_MSG_BUFFERING_END = 23;

    /** Thread and handler that run and interact with OrionVideoPlayer on the player thread */
    private boolean mPlayerPrepared = false;
    /**
     * Read when UI_MSG_RELEASED arrives: true makes the release restart the player with the stored
     * URI and surface instead of reporting the release to the listener.
     */
    private boolean mReInitializeWhenReleased = false;
    /**
     * Non-null from initializePlayer until killThread; UIHandler ignores every event while it is
     * null.
     */
    private HandlerThread mPlayerThread = null;
    Handler mPlayerHandler = null;
    MessageListener mOrionVideoPlayerMessageListener = null;

    /** Other variables */
    private OrionVideoPlayer mOrionVideoPlayer;
    /**
     * Volatile because it is written by the caller and read on the player thread in
     * processInitialize.
     */
    private volatile Uri mVideoUri = null;
    /**
     * Bound to the Looper of the constructing thread, so listener callbacks run there.
     */
    Handler mUiHandler;
    private Surface mPlayerSurface = null;
    /**
     * -1 until the first UI_MSG_PREPARED stores the player's duration.
     */
    private int mDuration = -1;
    /**
     * Last buffering percent reported, so repeated values are not forwarded.
     */
    private int mBufferingStatus = 0;
    /**
     * -1 means no pending seek; a seek requested before preparation is parked here and replayed on
     * UI_MSG_PREPARED.
     */
    private int mSeekUponPrepare = -1;

    /** Used to force the player handler to process messages synchronously */
    private Object mCommandLock = new Object();
    /**
     * Set by a command that waits for a player event and cleared on the UI thread when that event
     * arrives; while true, queued commands stay queued.
     */
    private volatile boolean mCommandInProgress = false;

    /**
     * Receives each forwarded event on the thread that constructed the player, with what set to
     * one of the UI_MSG_* codes.
     */
    interface MessageListener {
        void onOrionVideoPlayerMessage(int what, int arg1, int arg2);
    }

    /** Constructor */
    protected AsyncOrionVideoPlayer(Context context) {
        Logger.logD(TAG, "AsyncOrionVideoPlayer - construct");
        mOrionVideoPlayer = new OrionVideoPlayer(context);
        // This object handles every player callback and turns each into a UIHandler message.
        mOrionVideoPlayer.setOnErrorListener(this);
        mOrionVideoPlayer.setOnPreparedListener(this);
        mOrionVideoPlayer.setOnCompletionListener(this);
        mOrionVideoPlayer.setOnSeekCompleteListener(this);
        mOrionVideoPlayer.setOnVideoSizeChangedListener(this);
        mOrionVideoPlayer.setOnBufferingUpdateListener(this);
        mOrionVideoPlayer.setOnInfoListener(this);

        // Handler's no-argument constructor takes the current thread's Looper, so the constructing
        // thread must have one.
        mUiHandler = new UIHandler(this);
    }

    /** Initializes mediaplayer including setting video source. Player is prepared and ready to be played after UI_MSG_PREPARED.
     * The video source is set on the player's thread.
     *
     * @param uri the video to play; if null, the previously given video is used
     * @param surface the surface to render the video to
     */
    protected void initializePlayer(final Uri uri, Surface surface) {
        Logger.logD(TAG, "initializePlayer");

        // Compares references, not URI contents; a null uri keeps the previous one, which is how
        // the release round trip reuses it.
        if (uri != mVideoUri && uri != null) {
            Logger.logD(TAG, "VideoPath: " + uri.getPath());
            mVideoUri = uri;
        }

        // Returns before touching the thread when no URI has ever been given.
        if (mVideoUri == null) {
            Logger.logE(TAG, "URI null uri received.");
            return;
        }
        // A null surface also stops here, though a new URI given in the same call has already been
        // stored.
        if (surface != null) {
            mPlayerSurface = surface;
        } else {
            Logger.logE(TAG, "Null surface given");
            return;
        }

        // Only a fresh, unprepared player without a thread starts a new thread; any other state
        // asks for a release with re-initialization, and UI_MSG_RELEASED calls back into this
        // method once killThread has cleared the thread.
        if (mPlayerPrepared == false && mPlayerThread == null) {
            // Create and start the player thread.
            mPlayerThread = new HandlerThread("PlayerThread 360");
            mPlayerThread.setPriority(Thread.MAX_PRIORITY);
            Logger.logD(TAG, "Starting PlayerThread");
            mPlayerThread.start();

            // Create Handler and player initialization message
            mPlayerHandler = new PlayerHandler(mPlayerThread.getLooper());
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_INITIALIZE);

        } else { // Already prepared or preparing: release the player and initialize it again once released.
            Logger.logD(TAG, "Already initialized, re-initializing");
            // The new surface was stored above, so the restart after release uses it.
            uninitializePlayer(true);
        }
    }

    /** Requests release of playerThread (and player). If {@code reInitializePlayer} is
     * {@code true}, playerThread is initialized again once released.
     *
     * @param reInitializePlayer, if {@code true}, re-initialize the player
     */
    protected void uninitializePlayer(boolean reInitializePlayer) {
        Logger.logD(TAG, "uninitializePlayer");

        // Stored even when there is no handler, in which case no release message is sent and the
        // flag stays set for a later release.
        mReInitializeWhenReleased = reInitializePlayer;

        // Release skips the command queue, so it is handled ahead of commands still waiting there.
        if (mPlayerHandler != null)
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_RELEASE);
    }

    /** Start player, and send UI_MSG_STARTED when ready */
    protected void startPlayer() {
        // The UI_MSG_STARTED reply is posted even if the player is not yet prepared, but the
        // listener only hears of it once prepared.
        if(mPlayerHandler != null)
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_START);
    }

    /** Pause player, and send UI_MSG_PAUSED when ready */
    protected void pausePlayer() {
        if(mPlayerHandler != null)
            mPlayerHandler.sendEmptyMessage(PLAYER_MSG_PAUSE);
    }

    /** Seek player, and send UI_MSG_SEEKCOMPLETED when ready */
    protected void seekTo(int offset) {
        Logger.logD(TAG, "seekTo(), offset = " + offset);
        // The offset travels in arg1 and is read back in processSeek.
        if(mPlayerHandler != null)
            mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(PLAYER_MSG_SEEK, offset, 0));
    }

    /** Return OrionVideoPlayer duration */
    protected int getDuration() {
        int duration;
        // Once the first prepare has stored a duration, later calls return that value without
        // asking the player.
        if (mDuration < 0) {
            duration = mOrionVideoPlayer.getDuration();
        } else {
            duration = mDuration;
        }
        return duration;
    }

    /** Return current OrionVideoPlayer position */
    protected int getCurrentPosition() {
        // Unlike the commands, this queries the player directly on the caller's thread.
        return mOrionVideoPlayer.getCurrentPosition();
    }

    /** Return audio session id of OrionVideoPlayer */
    protected int getAudioSessionId() {
        return mOrionVideoPlayer.getAudioSessionId();
    }

    /** Set a listener for mediaplayer messages */
    protected void setOrionVideoPlayerMessageListener(MessageListener messageListener) {
        // May be set at any time; each UI message checks for null before calling it.
        mOrionVideoPlayerMessageListener = messageListener;
    }

    /**
     * Clearing mPlayerHandler here makes later start, pause, seek and release requests no-ops
     * until initializePlayer creates a new thread.
     */
    private void killThread() {
        Logger.logD(TAG, "killThread()");
        synchronized(mCommandLock) {
            if (mPlayerThread != null) {
                // quit ends the Looper, so messages still queued for the old player thread are
                // dropped.
                mPlayerThread.quit();
                mPlayerThread = null;
                mPlayerHandler = null;
            }
        }
    }

    /** Handler used to send messages to MediaPlayer running on the player thread */
    private class PlayerHandler extends Handler {

        /** A Command queue. Commands are executed one at a time while no command is in progress. */
        List<Message> mCommandQueue = new LinkedList<>();

        public PlayerHandler(Looper playerLooper) {
            super(playerLooper);
        }

        @Override
        public void handleMessage(Message message) {
            // Runs on the player thread and handles every PLAYER_MSG_* code that reaches it.
            Thread t = Thread.currentThread();
            Logger.logD(TAG, "Thread in PlayerHandler '" + t.getName() + "', state = " + t.getState() + ", Command Queue size: "  + mCommandQueue.size());

            int command = message.what;
            Logger.logD(TAG, "Player handler received message: " + command);

            // Add command to command Queue
            if (command != PLAYER_MSG_NULL && command != PLAYER_MSG_RELEASE) {
                Logger.logD(TAG, "Adding command: " + command);
                // The Looper recycles the delivered Message after handleMessage returns, so a copy
                // is queued instead of the original.
                Message messageCopy = new Message();
                messageCopy.copyFrom(message);
                mCommandQueue.add(messageCopy);
            }

            // Release runs immediately, before any queued command, and does not drain the queue.
            if (command == PLAYER_MSG_RELEASE) {
                processRelease();
            } else {
                // Execute next command from the Command queue
                synchronized(mCommandLock) {
                    // Drains commands until one sets mCommandInProgress; commands that finish at
                    // once, such as a seek before preparation or an initialize on a prepared
                    // player, let the loop continue to the next.
                    while (!mCommandQueue.isEmpty() && !mCommandInProgress) {
                        message = mCommandQueue.remove(0);
                        command = message.what;
                        switch (command) {
                            case PLAYER_MSG_INITIALIZE:
                                processInitialize();
                                break;
                            case PLAYER_MSG_START:
                                processStart();
                                break;
                            case PLAYER_MSG_PAUSE:
                                processPause();
                                break;
                            case PLAYER_MSG_SEEK:
                                processSeek(message.arg1);
                                break;
                            default:
                                Logger.logW(TAG, "Processing unknown command: " + command);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Stops playback and reports UI_MSG_RELEASED; the UI side then quits this thread.
         */
        private void processRelease() {
            Logger.logD(TAG, "Processing PLAYER_MSG_RELEASE");
            // Cleared first so no pending command keeps the flag set across the release.
            mCommandInProgress = false;

            // Stop player
            mOrionVideoPlayer.stopPlayback();
            // The queue is emptied only when the player had been prepared.
            if (mPlayerPrepared) {
                mCommandQueue.clear();
                mPlayerPrepared = false;
            }
            mUiHandler.sendEmptyMessage(UI_MSG_RELEASED);
        }

        /**
         * Sets the surface and URI on an unprepared player; the command stays in progress until
         * onPrepared leads to UI_MSG_PREPARED.
         */
        private void processInitialize() {
            Logger.logD(TAG, "Processing PLAYER_MSG_INITIALIZE");
            if (mPlayerPrepared == false) {
                mCommandInProgress = true;
                // Same lock as isPlaying, so a status query does not run while the source is being
                // set.
                synchronized(mOrionVideoPlayer) {
                    // Set surface and videopath.
                    mOrionVideoPlayer.setSurface(mPlayerSurface);
                    mOrionVideoPlayer.setVideoURI(mVideoUri);
                }
            }
        }

        private void processStart() {
            Logger.logD(TAG, "Processing PLAYER_MSG_START");
            // Marked in progress until UIHandler handles UI_MSG_STARTED, which this method posts
            // itself.
            mCommandInProgress = true;
            if (mPlayerPrepared) {
                mOrionVideoPlayer.start();
            }
            mUiHandler.sendEmptyMessage(UI_MSG_STARTED);
        }

        private void processPause() {
            Logger.logD(TAG, "Processing PLAYER_MSG_PAUSE");
            mCommandInProgress = true;
            if (mPlayerPrepared) {
                mOrionVideoPlayer.pause();
            }
            mUiHandler.sendEmptyMessage(UI_MSG_PAUSED);
        }

        /**
         * When prepared, the seek stays in progress until onSeekComplete leads to
         * UI_MSG_SEEKCOMPLETED.
         */
        private void processSeek(int offset) {
            Logger.logD(TAG, "Processing PLAYER_MSG_SEEK, position = " + offset);
            if (mPlayerPrepared) {
                mCommandInProgress = true;
                mOrionVideoPlayer.seekTo(offset);
            } else {
                // For example seekTo(5000) before preparation stores 5000 here; UI_MSG_PREPARED
                // then calls seekTo(5000) again and resets this to -1. An offset of -1 matches the
                // no-seek value and is not replayed.
                mSeekUponPrepare = offset;
            }
        }
    } // END class PlayerHandler

    /** Handler that delivers player events to the listener on the thread that created the player */
    private static class UIHandler extends Handler {
        /**
         * A weak reference lets the player be collected even while messages for it sit in the
         * queue; messages arriving after that are dropped.
         */
        private WeakReference<AsyncOrionVideoPlayer> playerref;

        public UIHandler(AsyncOrionVideoPlayer player) {
            playerref = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message message) {
            AsyncOrionVideoPlayer player = playerref.get();

            if (player != null) {
                Thread t = Thread.currentThread();
                Logger.logD(TAG, "Thread in UIHandler: " + t.getName() + " state: " + t.getState());
                synchronized(player.mCommandLock) {
                    // Events queued before killThread but delivered after it fall here and are
                    // discarded.
                    if (player.mPlayerThread != null) { // Ignore messages once the player thread has been released
                        switch (message.what) {
                            case UI_MSG_PREPARED:
                                Logger.logD(TAG, "Processing UI_MSG_PREPARED");
                                // Releases the queue blocked behind processInitialize.
                                player.mCommandInProgress = false;
                                if (player.mPlayerPrepared) {
                                    // Caches the duration so getDuration returns it without asking
                                    // the player.
                                    player.mDuration = player.mOrionVideoPlayer.getDuration();
                                    if (player.mOrionVideoPlayerMessageListener != null)
                                        player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_PREPARED, message.arg1, message.arg2);
                                    // Replays a seek requested before preparation; seekTo only
                                    // posts a message, so resetting the field afterwards is
                                    // enough.
                                    if (player.mSeekUponPrepare != -1) {
                                        player.seekTo(player.mSeekUponPrepare);
                                        player.mSeekUponPrepare = -1;
                                    }
                                }
                                break;
                            case UI_MSG_RELEASED:
                                Logger.logD(TAG, "Processing UI_MSG_RELEASED");
                                // killThread takes mCommandLock again; Java monitors are
                                // reentrant, so this does not block.
                                player.killThread(); // Release PlayerThread
                                player.mCommandInProgress = false;
                                // The flag is consumed here, so one reinitialize request leads to
                                // one restart only.
                                if (player.mReInitializeWhenReleased) {
                                    player.mReInitializeWhenReleased = false;
                                    // mPlayerThread is now null and mPlayerPrepared was cleared by
                                    // processRelease, so this call starts a new thread with the
                                    // stored URI and surface.
                                    player.initializePlayer(player.mVideoUri, player.mPlayerSurface);
                                } else {
                                    // Without reinitialization the surface is dropped and the
                                    // listener is told the player is released.
                                    player.mPlayerSurface = null;
                                    if (player.mOrionVideoPlayerMessageListener != null)
                                        player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_RELEASED, message.arg1, message.arg2);
                                }
                                break;
                            case UI_MSG_COMPLETED:
                                Logger.logD(TAG, "Processing UI_MSG_COMPLETED");
                                // Completion is forwarded only while prepared, so a completion
                                // arriving after release is not reported.
                                if (player.mPlayerPrepared && (player.mOrionVideoPlayerMessageListener != null))
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_COMPLETED, message.arg1, message.arg2);
                                break;
                            case UI_MSG_STARTED:
                                Logger.logD(TAG, "Processing UI_MSG_STARTED");
                                // Clearing the flag lets the queued command after start run when
                                // the PLAYER_MSG_NULL below arrives.
                                player.mCommandInProgress = false;
                                if (player.mPlayerPrepared && (player.mOrionVideoPlayerMessageListener != null))
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_STARTED, message.arg1, message.arg2);
                                break;
                            case UI_MSG_PAUSED:
                                Logger.logD(TAG, "Processing UI_MSG_PAUSED");
                                player.mCommandInProgress = false;
                                if (player.mPlayerPrepared && (player.mOrionVideoPlayerMessageListener != null))
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_PAUSED, message.arg1, message.arg2);
                                break;
                            case UI_MSG_SEEKCOMPLETED:
                                Logger.logD(TAG, "Processing UI_MSG_SEEKCOMPLETED");
                                player.mCommandInProgress = false;
                                if (player.mPlayerPrepared && (player.mOrionVideoPlayerMessageListener != null))
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_SEEKCOMPLETED, message.arg1, message.arg2);
                                break;
                            case UI_MSG_SIZECHANGED:
                                Logger.logD(TAG, "Processing UI_MSG_SIZECHANGED");
                                // arg1 and arg2 carry the width and height from
                                // onVideoSizeChanged.
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_SIZECHANGED, message.arg1, message.arg2);
                                }
                                break;
                            case UI_MSG_ERROR:
                                Logger.logD(TAG, "Processing UI_MSG_ERROR");
                                // arg1 and arg2 carry the what and extra codes from onError.
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_ERROR, message.arg1, message.arg2);
                                }
                                break;
                            case UI_MSG_BUFFERING_START:
                                Logger.logD(TAG, "Processing UI_MSG_BUFFERING_START");
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_BUFFERING_START, message.arg1, message.arg2);
                                }
                                break;
                            case UI_MSG_BUFFERED:
                                Logger.logD(TAG, "Processing UI_MSG_BUFFERED");
                                // arg1 is the previously reported percent and arg2 the new one.
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_BUFFERED, message.arg1, message.arg2);
                                }
                                break;
                            case UI_MSG_BUFFERING_END:
                                Logger.logD(TAG, "Processing UI_MSG_BUFFERING_END");
                                if (player.mOrionVideoPlayerMessageListener != null) {
                                    player.mOrionVideoPlayerMessageListener.onOrionVideoPlayerMessage(UI_MSG_BUFFERING_END, message.arg1, message.arg2);
                                }
                                break;
                            default:
                                Logger.logE(TAG, "Unknown message sent to UI thread: " + message.what);
                                break;
                        }
                    }
                } // END synchronized
                // Fire handler to process remaining messages
                if (player.mPlayerHandler != null) {
                    // Wakes the player thread to drain commands left queued while one was in
                    // progress; after a reinitialize this is the new thread's handler.
                    player.mPlayerHandler.sendEmptyMessage(PLAYER_MSG_NULL);
                }
            }
        }
    } //END class UIHandler

    /** Send UI_MSG_PREPARED to the UI handler */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.logD(TAG, "onPrepared()");
        // Taking the lock keeps the prepared flag and its message from interleaving with a queue
        // drain on the player thread.
        synchronized(mCommandLock) {
            mPlayerPrepared = true;
            mUiHandler.sendEmptyMessage(UI_MSG_PREPARED);
        }
    }

    /** Send UI_MSG_COMPLETED to the UI handler */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logD(TAG, "onCompletion()");
        // Forwarded without checks here; UIHandler drops it unless the player is prepared.
        mUiHandler.sendEmptyMessage(UI_MSG_COMPLETED);
    }

    /** Send UI_MSG_SEEKCOMPLETED to the UI handler */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.logD(TAG, "onSeekComplete()");
        mUiHandler.sendEmptyMessage(UI_MSG_SEEKCOMPLETED);
    }

    /** Send UI_MSG_SIZECHANGED to the UI handler */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.logD(TAG, "onVideoSizeChanged()");
        // The player object rides along in obj but UIHandler reads only arg1 and arg2.
        mUiHandler.sendMessage(mUiHandler.obtainMessage(UI_MSG_SIZECHANGED, width, height, mp));
    }

    /** Send UI_MSG_ERROR to the UI handler */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Message msg = mUiHandler.obtainMessage(UI_MSG_ERROR, what, extra, mp);
        mUiHandler.sendMessage(msg);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true;
    }

    /** Send UI_MSG_BUFFERED to the UI handler with the previous and the new percentage, only when the percentage has changed. */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Logger.logD(TAG, "onBufferingUpdate()");
        synchronized (mCommandLock) {
            // For example with the stored value 0, an update of 40 posts arg1 0 and arg2 40 and
            // stores 40; a second update of 40 posts nothing. An initial update of 0 is not
            // posted.
            if (mBufferingStatus != percent) {
                Message msg = mUiHandler.obtainMessage(UI_MSG_BUFFERED, mBufferingStatus, percent, mp);
                mUiHandler.sendMessage(msg);
                mBufferingStatus = percent;
            }
        }
    }

    /** Forwards buffering start and end info to the UI handler; other info is ignored. */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        Message msg;

        // Only buffering start and end are forwarded, both with zero arguments; every info code,
        // handled or not, returns true.
        switch (what) {

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                msg = mUiHandler.obtainMessage(UI_MSG_BUFFERING_START, 0,0,mp);
                mUiHandler.sendMessage(msg);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                msg = mUiHandler.obtainMessage(UI_MSG_BUFFERING_END,0,0,mp);
                mUiHandler.sendMessage(msg);
                break;

        }
        return true;
    }

    /** OrionVideoPlayer.isPlaying() synchronized */
    boolean isPlaying() {
        // Locks the player object as processInitialize does, so the query waits while the surface
        // and URI are being set.
        synchronized (mOrionVideoPlayer) {
            return mOrionVideoPlayer.isPlaying();
        }
    }

}
