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

    OrionVideoPlayer(Context context) {
        super();
        mContext = context;
    }

    /**
     * Sets the video source and starts preparing it asynchronously; onPrepared follows.
     */
    void setVideoURI(Uri uri) {
        try {
            setDataSource(mContext, uri);
            prepareAsync();
        } catch (IOException e) {
            Logger.logE(TAG, "Cannot open video " + uri, e);
        } catch (IllegalStateException e) {
            Logger.logE(TAG, "Cannot open video " + uri, e);
        }
    }

    /**
     * Stops playback in whatever state the player is, and returns it to the idle state
     * so that it can be initialized again.
     */
    void stopPlayback() {
        reset();
    }
}
