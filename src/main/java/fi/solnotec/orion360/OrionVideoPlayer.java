package fi.solnotec.orion360;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import fi.solnotec.log.Logger;

import java.io.IOException;

/**
 * The media player that AsyncOrionVideoPlayer runs on its player thread.
 */
class OrionVideoPlayer extends MediaPlayer {
    private static final String TAG = "OrionVideoPlayer";

    private Context mContext;
    /**
     * Kept here because MediaPlayer offers no getter for its error listener, and setVideoURI
     * reports its own failures through it.
     */
    private OnErrorListener mOnErrorListener = null;

    OrionVideoPlayer(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        mOnErrorListener = listener;
    }

    /**
     * Sets the video source and starts preparing it asynchronously; onPrepared follows,
     * or onError if the source cannot be set.
     */
    void setVideoURI(Uri uri) {
        try {
            setDataSource(mContext, uri);
            prepareAsync();
        } catch (IOException e) {
            Logger.logE(TAG, "Cannot open video " + uri, e);
            // The error is delivered at once on the calling thread: an I/O failure as
            // MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO, a call in the wrong state with extra 0.
            if (mOnErrorListener != null) mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        } catch (IllegalStateException e) {
            Logger.logE(TAG, "Cannot open video " + uri, e);
            if (mOnErrorListener != null) mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Stops playback in whatever state the player is, and returns it to the idle state
     * so that it can be initialized again.
     */
    void stopPlayback() {
        // reset() is allowed in every state, where stop() is not, for example in the idle state.
        reset();
    }
}
