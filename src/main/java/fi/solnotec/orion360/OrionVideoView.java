/*
 * Plays a 360 degree video: an AsyncOrionVideoPlayer decodes into a Surface built over a
 * SurfaceTexture, which is bound to an external OES texture that the native renderer draws each
 * frame. setVideoURI checks the license and creates the player, but the player is initialized only
 * once a GL context has made mPlayerSurface, either at once or later from onContextStatusChanged,
 * and it is uninitialized on pause. The frame flag, the image size and the surface are shared
 * between threads under the view's monitor. Player messages go to a VideoListener, and
 * MediaController's controls are passed on to the player.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.MediaController;

import fi.solnotec.log.Logger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Orion view that plays a 360 degree video: the video is decoded by an
 * AsyncOrionVideoPlayer into a surface texture that is rendered on every frame.
 */
public class OrionVideoView extends OrionSurfaceView implements AsyncOrionVideoPlayer.MessageListener,
        MediaController.MediaPlayerControl, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "OrionVideoView";

    /**
     * Created by the first setVideoURI and kept across later URIs, pauses and context changes.
     */
    private AsyncOrionVideoPlayer mPlayer = null;
    /**
     * Remembered so that a recreated GL context can initialize the player again with the same
     * video.
     */
    private Uri mVideoUri = null;
    /**
     * Zero while no GL context exists; reset when the context goes away.
     */
    private int mTextureID = 0;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Set when the decoder delivers a frame and cleared by onDrawFrame once updateTexImage has
     * latched it.
     */
    private boolean mFrameAvailable = false;
    private int mBufferPercentage = 0;
    private VideoListener mVideoListener = null;

    /** Receives the buffering, completion and error events of the video. */
    public interface VideoListener {
        void onBufferingStatusChanged(boolean buffering);
        void onCompletion();
        void onError(int what, int extra);
    }

    public OrionVideoView(Context context) {
        super(context);
        Logger.logD(TAG, "OrionVideoView - constructor");
    }

    public OrionVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logD(TAG, "OrionVideoView - 2 parameter constructor");
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * Sets the video to play. A valid license is required.
     */
    public synchronized void setVideoURI(Uri uri) throws LicenseVerificationException {
        Logger.logI(TAG, "setVideoURI(), URI = " + uri);
        // Called before any state changes, so if verifyLicense throws, the previous URI and player
        // stay as they were.
        Orion360.getInstance().verifyLicense();
        mVideoUri = uri;
        if (mPlayer == null) {
            mPlayer = new AsyncOrionVideoPlayer(mContext);
            mPlayer.setOrionVideoPlayerMessageListener(this);
        }
        // With no surface yet, initialization waits until onContextStatusChanged makes one.
        if (mPlayerSurface != null) {
            mPlayer.initializePlayer(mVideoUri, mPlayerSurface);
        }
    }

    // ==================================================================
    // Lifecycle
    // ==================================================================

    @Override
    public void onPause() {
        Logger.logD(TAG, "onPause");
        // The player lets go of the surface before OrionSurfaceView releases it
        if (mPlayer != null) {
            mPlayer.uninitializePlayer(false);
        }
        super.onPause();
    }

    @Override
    public synchronized void onContextStatusChanged(boolean availability) {
        Logger.logD(TAG, "onContextStatusChanged(): available = " + availability + ", thread = " + Thread.currentThread().getName());
        super.onContextStatusChanged(availability);
        // The texture and surface are made in the calling thread, while player initialization is
        // posted to the main looper.
        if (availability) {
            createVideoTexture();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, so it takes the lock again and rechecks the player
                    // and surface, which may have changed in the meantime.
                    synchronized (OrionVideoView.this) {
                        if (mPlayer != null && mPlayerSurface != null) {
                            mPlayer.initializePlayer(mVideoUri, mPlayerSurface);
                        }
                    }
                }
            });
        } else {
            // The texture went with the context; the old SurfaceTexture is kept until the next
            // createVideoTexture releases it.
            mTextureID = 0;
        }
    }

    private void createVideoTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        mTextureID = textures[0];
        // A SurfaceTexture can only feed the external OES target, so the texture is bound there
        // with linear filtering and edge clamping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter GL_TEXTURE_EXTERNAL_OES");

        // Release the surface texture of the previous context
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        // Each context gets a new SurfaceTexture and Surface, so the player must be initialized
        // again with this surface.
        mSurfaceTexture = new SurfaceTexture(mTextureID);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mPlayerSurface = new Surface(mSurfaceTexture);
        nativeSetViewportTexture(mTextureID, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // This only sets a flag, because the callback can come on any thread while updateTexImage
        // needs the rendering thread.
        mFrameAvailable = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            // Several frames that arrive between draws lead to a single updateTexImage, which
            // latches the newest one.
            if (mFrameAvailable && mSurfaceTexture != null) {
                mFrameAvailable = false;
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                nativeSetSTMatrix(mSTMatrix);
            }
            // A size sent in a player message is applied here, so that the native call is made on
            // the rendering thread.
            if (mImageSizeChanged) {
                nativeSetSourceSize(mImageWidth, mImageHeight);
                mImageSizeChanged = false;
            }
        }

        // Rendering runs outside the lock, so a slow frame does not hold up player messages or
        // frame callbacks.
        nativeRenderFrame();
        super.onDrawFrame(gl);
    }

    // ==================================================================
    // Player messages
    // ==================================================================

    @Override
    public void onOrionVideoPlayerMessage(int what, int arg1, int arg2) {
        switch (what) {
            case AsyncOrionVideoPlayer.UI_MSG_PREPARED:
                onPrepared();
                break;
            case AsyncOrionVideoPlayer.UI_MSG_SIZECHANGED:
                synchronized (this) {
                    mImageWidth = arg1;
                    mImageHeight = arg2;
                    mImageSizeChanged = true;
                }
                break;
            case AsyncOrionVideoPlayer.UI_MSG_BUFFERED:
                // The percentage comes in arg2, and arg1 is not used.
                mBufferPercentage = arg2;
                break;
            case AsyncOrionVideoPlayer.UI_MSG_BUFFERING_START:
            case AsyncOrionVideoPlayer.UI_MSG_BUFFERING_END:
                // START and END share one call, passing true for start and false for end.
                if (mVideoListener != null)
                    mVideoListener.onBufferingStatusChanged(what == AsyncOrionVideoPlayer.UI_MSG_BUFFERING_START);
                break;
            case AsyncOrionVideoPlayer.UI_MSG_COMPLETED:
                if (mVideoListener != null) mVideoListener.onCompletion();
                break;
            case AsyncOrionVideoPlayer.UI_MSG_ERROR:
                // arg1 and arg2 are passed on unchanged as what and extra.
                if (mVideoListener != null) mVideoListener.onError(arg1, arg2);
                break;
            default:
                break;
        }
    }

    // ==================================================================
    // MediaController.MediaPlayerControl
    // ==================================================================

    @Override
    public void start() {
        if (mPlayer != null) mPlayer.startPlayer();
    }

    @Override
    public void pause() {
        if (mPlayer != null) mPlayer.pausePlayer();
    }

    @Override
    public int getDuration() {
        // Until setVideoURI creates a player, the duration reads -1 and the position reads 0.
        return mPlayer != null ? mPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayer != null) mPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public boolean canPause() {
        // Pausing and seeking both ways are reported as possible whatever the video.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }

    public static class LicenseVerificationException extends RuntimeException {
        static final long serialVersionUID = 1;
        /**
         * Starts as an empty array, but the constructor replaces it with whatever is passed, null
         * included.
         */
        public String[] validationReports = new String[0];

        public LicenseVerificationException(String message, String[] validationReports) {
            super(message);
            this.validationReports = validationReports;
        }
    }
}
