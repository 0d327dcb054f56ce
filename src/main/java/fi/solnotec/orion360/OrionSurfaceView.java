/*
 * Displays 360-degree content through a GLSurfaceView that is its own renderer, with the drawing,
 * mesh and viewport state held in native code behind the JNI methods at the end. Two flags, EGL
 * context created and surface sized, must both be true before the rendering context counts as
 * available; at that point the stored OrionViewConfig is pushed to native code and the preview
 * texture is created, and losing the context releases native assets. Tags are mirrored in a Java
 * map so that onSurfaceCreated can recreate them in each new context. Touch input becomes clicks,
 * drag scrolls and two-finger zoom, rotation and pan on the shared SensorFusion. Screenshots and
 * preview image loads are requested from any thread by setting flags that the GL thread handles in
 * the next onDrawFrame.
 */
package fi.solnotec.orion360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import fi.solnotec.log.Logger;
import fi.solnotec.math.Matrix33f;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionVideoView.LicenseVerificationException;
import fi.solnotec.orion360.OrionViewConfig.ImageFX;
import fi.solnotec.orion360.OrionViewConfig.Layout;
import fi.solnotec.orion360.OrionViewConfig.Mapping;
import fi.solnotec.orion360.OrionViewConfig.NotSupportedException;
import fi.solnotec.orion360.OrionViewConfig.Projection;
import fi.solnotec.util.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The lint suppression covers the HashMap keyed by Integer used for tags; init passes this object
 * to setRenderer, so the GL thread calls the three renderer callbacks on this view.
 */
@SuppressLint("UseSparseArrays")
public class OrionSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    // Debugging tag
    private static String TAG = "OrionSurfaceView";

    // Player surface for media sources
    protected volatile Surface mPlayerSurface = null;

    // Other properties
    protected boolean mSurfaceCreated = false;
    /**
     * Stays -1 until the first onSurfaceChanged; screenshots and getRenderingSurfaceDimensions
     * read these values.
     */
    protected int mSurfaceWidth = -1;
    protected int mSurfaceHeight = -1;
    /**
     * Set from the decoder's output size after a preview image is decoded, so it reflects any
     * downsampling applied in loadTextureFromImageFile.
     */
    protected int mImageWidth = -1;
    protected int mImageHeight = -1;
    /**
     * Volatile because it is set on the GL thread; it is raised each time a preview image is
     * uploaded.
     */
    protected volatile boolean mImageSizeChanged = false;

    // Texture properties for displaying a preview image
    int mPreviewTextureID = 0;
    /**
     * Written by setPreviewImageURI on the caller's thread and read on the GL thread by
     * loadPreviewTexture.
     */
    Uri mPreviewImageUri = null;
    /**
     * Raised by setPreviewImageURI and cleared by onDrawFrame, which then loads the image with the
     * GL context current.
     */
    private boolean mPreviewTextureLoadOnNextFrame = false;
    /**
     * Filled from GL_MAX_TEXTURE_SIZE in createPreviewTexture; the downsampling loop in
     * loadTextureFromImageFile compares image dimensions against it.
     */
    int mMaxTextureSize = -1;
    int mRequiredTextureSize = -1;

    // Android context
    Context mContext;

    // Texture transform matrices
    protected float[] mSTMatrix = new float[16];
    /**
     * Filled by setVerticalFlip and handed to native code as the preview texture transform.
     */
    protected float[] mPreviewSTMatrix = new float[16];

    // EGL context properties
    private boolean mEGLContextAvailable = false;

    // Tags set before rendering context exists
    private HashMap<Integer, TagData> mTags = new HashMap<>();

    // Currently used view configuration
    private OrionViewConfig mCurrentConfig;

    // Listeners
    private OnContextStatusChangeListener mOnContextStatusChangeListener = null;
    /**
     * Called only on ACTION_UP while the gesture is still in TOUCH_CLICK mode.
     */
    private OnClickListener mOnClickListener = null;
    /**
     * Receives the normalized surface point plus perspective and scene coordinates at press and
     * release.
     */
    private OnPointingListener mOnPointingListener = null;

    // Screenshot
    private boolean mScreenshotOnNextFrame = false;
    /**
     * Set by captureScreenshotAsync; onDrawFrame clears it after capturing and posts the result to
     * the UI thread.
     */
    private boolean mScreenshotAsyncOnNextFrame = false;
    /**
     * Shared by the blocking and the asynchronous capture paths; each capture replaces the
     * previous bitmap.
     */
    private Bitmap mScreenshot = null;
	// Object for synchronizing screenshot capture
    private final Object mScreenshotLock = new Object();
    /**
     * Invoked on the UI thread; if it is null when the posted task runs, the capture is not
     * delivered.
     */
    private OnScreenshotReadyListener mOnScreenshotReadyListener = null;

    // Touch control variables
    private double TOUCH_DRAG_HYSTERESIS = getResources().getDisplayMetrics().xdpi / 30.0f; // Hysteresis in pixels
    /**
     * Touch states used by onTouchEvent: DOWN enters CLICK, moving past the hysteresis enters
     * DRAG, a second finger more than 10 pixels away enters ZOOM, and ACTION_UP or
     * ACTION_POINTER_UP return to NONE.
     */
    private int TOUCH_NONE = 0;
    private int TOUCH_CLICK = 1;
    private int TOUCH_DRAG = 2;
    private int TOUCH_ZOOM = 3;
    private int mTouchMode = TOUCH_NONE;
    /**
     * Current primary pointer position in pixels, updated on DOWN and MOVE.
     */
    private PointF mTouch = new PointF(0.0f, 0.0f);
    /**
     * Where the press started; only used to measure the distance for the click-to-drag switch.
     */
    private PointF mTouchFirst = new PointF(0.0f, 0.0f);
    /**
     * Previous event's primary position, so each drag step scrolls by the movement since the last
     * event.
     */
    private PointF mTouchLast = new PointF(0.0f, 0.0f);
    /**
     * Midpoint between the two fingers, used to pan the view during a pinch.
     */
    private PointF mTouchMid = new PointF(0.0f, 0.0f);
    /**
     * Midpoint from the previous event; copied from mTouchMid after every event.
     */
    private PointF mTouchMidLast = new PointF(0.0f, 0.0f);
    /**
     * Finger distance at ACTION_POINTER_DOWN; only decides whether zoom mode is entered.
     */
    private float mTouchInitialDist = 0.0f;
    /**
     * Finger distance from the previous event; the zoom factor for each move is the new distance
     * divided by this one.
     */
    private float mDoubleTouchDistance = 0.0f;
    /**
     * Vector from the second finger to the first at the previous event; the change in its angle
     * becomes a rotation.
     */
    private PointF mTouchPreviousVector = new PointF(0.0f, 0.0f);


    /**
     * Code-side construction path; both constructors share init.
     */
    OrionSurfaceView(Context context) {
        super(context);
        Logger.logD(TAG, "Constructor - 1, thread = " + Thread.currentThread().getName());
        init(context);
    }

    /**
     * Construction path with XML attributes, for layout inflation.
     */
    OrionSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logD(TAG, "Constructor - 2, thread = " + Thread.currentThread().getName());
        init(context);
    }

    /**
     * Order matters: GLSurfaceView requires setEGLContextFactory and setEGLContextClientVersion to
     * be called before setRenderer, which starts the render thread.
     */
    private void init(Context context) {

        mContext = context;
        // Registers this view with the Orion360 singleton; onDetachedFromWindow unregisters it.
        Orion360.onViewCreated(this);

        // Gives mCurrentConfig a value before any context exists, so applyConfig and the
        // single-field setters always have a config to update.
        mCurrentConfig = this.createDefaultConfig();

        // Set EGL Context factory to get EGL context create/destroy events
        setEGLContextFactory(new ContextFactory());

        // Configure OpenGL ES 2.0 rendering
        setEGLContextClientVersion(2);

        // Set rendering object
        setRenderer(this);
    }

    //---------------------------------------------
    // Control
    //---------------------------------------------
    @Override
    public void onPause() {

        // Texture release goes through the GL thread, the player surface is dropped, and the base
        // class is paused last.
        Logger.logD(TAG, "onPause(): thread = " + Thread.currentThread().getName());

        // glDeleteTextures needs the GL context current, so the release runs as an event on the
        // rendering thread instead of the UI thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseTextures();
            }
        });

        // Library-wide pause comes before the native pause for this view.
        Orion360.getInstance().onPause();
        nativeOnPause();

        // The player surface is released and cleared, so a media source must supply a new one
        // after resume.
        if ( mPlayerSurface!= null ) {
            mPlayerSurface.release();
            mPlayerSurface = null;
        }

        // The base class pauses its render thread only after the GL work above has been queued.
        super.onPause();
    }

    @Override
    public void onResume() {

        // Resume runs in the reverse order of pause: base class first, then the library, then
        // native code.
        Logger.logD(TAG, "onResume(): thread = " + Thread.currentThread().getName());
        super.onResume();
        Orion360.getInstance().onResume();
        nativeOnResume();
    }

    /**
     * Hook for subclasses when a source is prepared; resets the viewing rotation to the current
     * config's default.
     */
    protected void onPrepared() {
        Orion360.getInstance().getSensorFusion().setViewingRotation(mCurrentConfig.getDefaultViewRotation());
    }

    //---------------------------------------------
    // Renderer callbacks
    //---------------------------------------------
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Runs on the GL thread each time a new EGL surface is created, including after a context
        // loss.
        Logger.logD(TAG, "onSurfaceCreated(): thread = " + Thread.currentThread().getName());

        // Apply license params (set licensed watermark behaviour)
        Orion360 orion = Orion360.getInstance();
        // License parameters (watermark behaviour) are applied again for every new surface.
        orion.applyLicenseParams();

        // Initialize Tags (the UI thread may create and delete them meanwhile)
        orion.deleteAllTags();
        // Native tags were just cleared; each Java-side TagData is replayed into the new context,
        // with the map locked because the UI thread may add or remove tags meanwhile.
        synchronized (mTags) {
            for (Map.Entry<Integer, TagData> entry : mTags.entrySet()) {

                // Create native tag and assign data
                int index = entry.getKey();
                TagData tag = entry.getValue();
                orion.createTag(index);
                // An empty filename is the TagData default and means no asset was set, so it is
                // not replayed.
                if (tag.assetFilename.length()>0) orion.setTagAssetFilename(index, tag.assetFilename);
                // Rotation takes priority because setTagRotation also stores a derived location; a
                // tag with only a location gets that location.
                if (tag.rotation != null) orion.setTagRotation(index, tag.rotation);
                else if (tag.location != null) orion.setTagLocation(index, tag.location);
                // Scale defaults to -1 as "unset", so it is replayed only when both axes were set;
                // zero is a valid scale and is replayed.
                if (tag.scaleX >= 0.0 && tag.scaleY >= 0.0) orion.setTagScale(index, tag.scaleX, tag.scaleY);
                // Alpha and translation are always replayed since their defaults of 1 and 0 are
                // valid values.
                orion.setTagAlpha(index, tag.alpha);
                orion.setTagTranslation(index, tag.transX, tag.transY);
            }
        }

        // Load asset images
        nativeLoadAssets(this.getContext().getAssets());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        Logger.logD(TAG, "onSurfaceChanged(): thread = " + Thread.currentThread().getName());
        // Stored for screenshot capture and getRenderingSurfaceDimensions.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // The available status is surface created AND context available; oldstatus is that value
        // before this call and newstatus after it. If the context was created first, the first
        // onSurfaceChanged goes from false to true and signals; later resizes start from true and
        // do not signal again.
        boolean oldstatus = mSurfaceCreated&&mEGLContextAvailable;
        boolean newstatus = mEGLContextAvailable;
        mSurfaceCreated = true;

        // Sent on every change, so resizes also update the native viewport.
        nativeSetViewportSize(width, height);

        if (newstatus&&!oldstatus) {
            onContextStatusChanged(true);
        }

    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onSurfaceAvailable() {}

    @Override
    public void onDrawFrame(GL10 gl) {

        // Blocking capture: the flag is cleared before notifyAll so the while loop in
        // captureScreenshot sees false when it wakes and returns the new bitmap.
        if (mScreenshotOnNextFrame) {
            mScreenshot = ImageUtils.screenshot(gl, mSurfaceWidth, mSurfaceHeight);
            mScreenshotOnNextFrame = false;
			// Notify image is ready
            synchronized (mScreenshotLock) {
                mScreenshotLock.notifyAll();
            }
        }

        // Asynchronous capture: the bitmap is handed over on the UI thread, which requires
        // mContext to be an Activity for the cast to succeed.
        if (mScreenshotAsyncOnNextFrame) {
            mScreenshot = ImageUtils.screenshot(gl, mSurfaceWidth, mSurfaceHeight);
            mScreenshotAsyncOnNextFrame = false;
            // Notify from main thread
            ((Activity)mContext).runOnUiThread(new Runnable() {
                // Reads mScreenshot and the listener when the task runs, not when it was posted.
                public void run() {
                    if (mOnScreenshotReadyListener != null)
                        mOnScreenshotReadyListener.onScreenshotReady(OrionSurfaceView.this, mScreenshot);
                }
            });
        }

        // The flag is cleared first; the preview texture is bound so the upload in
        // loadTextureFromImageFile targets it, and loadPreviewTexture returns early if no texture
        // exists yet.
        if (mPreviewTextureLoadOnNextFrame) {
            mPreviewTextureLoadOnNextFrame = false;
            mRequiredTextureSize = 999999;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPreviewTextureID);
            loadPreviewTexture();
        }

    };

    protected native void nativeRenderFrame();

    //---------------------------------------------
    // Other callbacks
    //---------------------------------------------
    public void onContextStatusChanged(final boolean contextAvailable) {

        // Called on the GL thread from onSurfaceChanged and from the context factory; true pushes
        // the config and creates textures, false releases native assets.
        Logger.logD(TAG, "onContextStatusChanged(): available = " + contextAvailable + ", thread = " + Thread.currentThread().getName());

        // A copy is passed because applyConfig writes its argument into mCurrentConfig; an
        // unsupported stored config is only logged, leaving the view with whatever native state it
        // has.
        if ( contextAvailable ) {

            // Context is available.
            // .. initialize configuration
            try { applyConfig(this.getCurrentConfigCopy()); }
            catch ( NotSupportedException e ) { Logger.logE(TAG, Log.getStackTraceString(e)); }

            // .. create required textures
            createPreviewTexture();
        } else {
            // The texture ID is only forgotten, not deleted, because the context is being
            // destroyed; the next available signal then allocates a fresh texture since
            // createPreviewTexture only allocates when the ID is 0.
            nativeReleaseAssets();
            mPreviewTextureID = 0;
        }

        // The listener is notified on the main thread for both transitions; it is read when the
        // posted task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ( mOnContextStatusChangeListener != null ) {
                    mOnContextStatusChangeListener.onContextStatusChanged(contextAvailable);
                }
            }
        });
    }


    @Override
    public void onDetachedFromWindow() {

        Logger.logD(TAG, "GL Surface View detached from window: thread = " + Thread.currentThread().getName());
        // Unregisters from Orion360 before the base class tears down the GL thread.
        Orion360.onViewDestroyed( this );
        super.onDetachedFromWindow();
    }

    //---------------------------------------------
    // Interface methods
    //---------------------------------------------
    public Dimension getRenderingSurfaceDimensions() {
        // Returns -1 by -1 before the first onSurfaceChanged; a new object each call.
        return new Dimension(mSurfaceWidth, mSurfaceHeight);
    }

    private float[] getViewingCoordinates(float screenX, float screenY) {
        return null;
    }

    private float[] getModelCoordinates(float screenX, float screenY) {
        return null;
    }

    /**
     * These calls forward to the SensorFusion owned by the Orion360 singleton, so their state is
     * shared by every view using that instance.
     */
    public boolean isOrientationSensorControlEnabled() {
        return Orion360.getInstance().getSensorFusion().isEnabled();
    }

    public boolean hasOrientationSensors() {
        return Orion360.getInstance().getSensorFusion().isAvailable();
    }

    /**
     * Returns the result reported by SensorFusion, for example when no orientation sensors exist.
     */
    public boolean setOrientationSensorControlEnabled( boolean enable ) {
        return Orion360.getInstance().getSensorFusion().setEnabled(enable);
    }

    public void setOrientationMagnetometer( boolean enable ) {
        Orion360.getInstance().getSensorFusion().setMagnetometerEnabled(enable);
    }

    public void setPinchRotationEnabled( boolean isEnabled ) {
        Orion360.getInstance().getSensorFusion().setPinchRotationEnabled( isEnabled );
    }

    public boolean isPinchRotationEnabled() {
        return Orion360.getInstance().getSensorFusion().isPinchRotationEnabled();
    }

    /**
     * Reads the zoom currently held by SensorFusion, which touch pinches and setViewportZoom both
     * change.
     */
    public float getViewportZoom() {
        return Orion360.getInstance().getSensorFusion().getViewportZoom();
    }

    public void setViewingRotation( float w, float x, float y, float z ) {
        Orion360.getInstance().getSensorFusion().setViewingRotation(w, x, y, z);
    }

    /**
     * Yaw-only rotation that keeps the view level with the horizon.
     */
    public void setViewingRotationAtHorizon( float yaw ) {
        Orion360.getInstance().getSensorFusion().setViewingRotationAtHorizon(yaw);
    }

    /**
     * Degrees are converted to radians by dividing by RAD, degrees per radian. Example: yaw 90,
     * pitch 0, roll 0 gives a Y rotation of about 1.5708 radians, with the X and Z factors being
     * identity.
     */
    public final void setViewingRotationFromYawPitchRoll(float yaw, float pitch, float roll) {
        final float RAD = 57.29578F;
        QuatF z = QuatF.fromRotationAxisZ(roll / RAD);
        QuatF y = QuatF.fromRotationAxisY(yaw / RAD);
        QuatF x = QuatF.fromRotationAxisX(pitch / RAD);
        // Composition order is roll times (pitch times yaw); normalizing removes drift from the
        // float multiplications before the quaternion is handed to SensorFusion.
        QuatF rot = z.multiply(x.multiply(y));
        rot.normalize();
        Orion360.getInstance().getSensorFusion().setViewingRotation( rot );
    }

    /**
     * Forwarded to SensorFusion; this view keeps no state for it.
     */
    public void setViewportDownRotationUpdatesEnabled( boolean enabled ) {
        Orion360.getInstance().getSensorFusion().setViewportDownUpdatesEnabled( enabled );
    }

    /**
     * The rotation is given in degrees and stored only in SensorFusion.
     */
    public void setViewportDownRotation( float rotationDegrees ) {
        Orion360.getInstance().getSensorFusion().setViewportDownRotation( rotationDegrees );
    }

    //---------------------------------------------
    // VIDEO CONFIGURATIONS
    //---------------------------------------------

    public OrionViewConfig createDefaultConfig() {

        // Used for creating default configuration at init phase
        OrionViewConfig config = new OrionViewConfig();

        // Mesh configuration
        config.setSphereMeshDensity(64, 64);
        // The mesh spans the full circle horizontally, from -180 to 180 degrees.
        config.setSphereMeshHorizontalLimits(-180.0f, 180.0f);
        // Vertical limits are given top first, from +90 down to -90, matching the top/bottom order
        // used when passing limits to native code.
        config.setSphereMeshVerticalLimits(90.0f, -90.0f);

        // Viewport configuration
        config.setTargetLayout(Layout.FULL);
        // Default source and target both use the FULL layout, so no split views (and no split-view
        // license) are involved.
        config.setSourceLayout(Layout.FULL);
        config.setMapping(Mapping.SPHERE);
        config.setProjection(Projection.RECTILINEAR);
        config.setImageFX(ImageFX.NONE);
        // Default field of view of 60 degrees, bounded to 15 to 110 as the minimum and maximum
        // that SensorFusion receives in applyConfig.
        config.setFov(60.0f, 15.0f, 110.0f);
        // Starting zoom; pinch gestures and setViewportZoom update this value in mCurrentConfig.
        config.setZoom(0.8f);
        // A rotation of 0 about Y is the identity, so the view starts facing the default forward
        // direction.
        config.setDefaultViewRotation(QuatF.fromRotationAxisY(0.0f)); // No rotation by default
        config.setBarrelLensCenterOffset(0.0f, 0.0f);
        // First coefficient 1 and the rest 0 give a barrel mapping without added distortion terms.
        config.setBarrelDistortionCoeffs(1.00f, 0.0f, 0.0f, 0.0f);
        config.setBarrelFillScale(1.0f);

        // Return configuration
        return config;
    }

    /**
     * The copy is independent of mCurrentConfig, so callers can edit it and pass it to
     * applyConfig.
     */
    public OrionViewConfig getCurrentConfigCopy() {

        // Quick helper for creating copy of the current configuration
        // NOTE: Generally mCurrentConfig should be used directly instead but this storage is
        //       changed during rendering.
        OrionViewConfig config = new OrionViewConfig();
        // Copies every field through set instead of sharing the object.
        config.set(mCurrentConfig);
        return config;
    }

    /**
     * Unsupported defaults are only logged, so this never throws NotSupportedException.
     */
    public final void applyDefaultConfig() {

        // Apply default configuration
        try { this.applyConfig( this.createDefaultConfig() ); }
        catch (NotSupportedException e) { Log.e(TAG, "Default configuration is not supported."); }
    }

    /**
     * checkSupported runs first, so a rejected config leaves mCurrentConfig unchanged; it can also
     * throw the unchecked LicenseVerificationException for split target layouts or planar mapping
     * without the license.
     */
    public final void applyConfig( OrionViewConfig config ) throws NotSupportedException {

        // Check that configuration is supported with current phone settings
        checkSupported(config);

        // Copy configuration so that it can be accessed afterwards.
        // NOTE: This must done regardless if the gl context is available
        synchronized ( this ) {
            // The config is stored even with no context, under the view's monitor;
            // onContextStatusChanged(true) later pushes it to native code, so nothing else is lost
            // by returning early.
            mCurrentConfig.set(config);
            if (!mEGLContextAvailable) return;
        }

        // Set mesh configuration to JNI
        if (mCurrentConfig.getMapping() == Mapping.SPHERE) {
            // The sphere mesh is rebuilt in a fixed order: density and limits, reset, one part per
            // entry, then commit.
            this.nativeSetSphereMeshDensity( config.getSphereMeshCols(), config.getSphereMeshRows() );
            RectF l = config.getSphereLimits(); this.nativeSetSphereMeshLimits(l.top, l.bottom, l.left, l.right);
            this.nativeResetSphereMeshConfig();
            // Parts and texture rectangles are paired by index, so the texture list must be at
            // least as long as the parts list.
            for ( int n=0; n < config.getSphereMeshParts().size(); n++ ) {
                Rect part = config.getSphereMeshParts().get(n);
                RectF tex = config.getSphereMeshTextures().get(n);
                // Both rectangles are passed as left, bottom, right, top.
                this.nativeAddSphereMeshPart( part.left, part.bottom, part.right, part.top, tex.left, tex.bottom, tex.right, tex.top );
            }
            this.nativeCommitSphereMeshConfig();
        } else {
            // Other mappings do not use the sphere mesh, so any existing one is released.
            this.nativeReleaseSphereMesh();
        }


        // Add source and view limits to JNI
        RectF l = config.getSphereLimits(); nativeSetSourceLimits(l.top, l.bottom, l.left, l.right);
        // Each limit below is either set or explicitly disabled, so a limit from an earlier config
        // never remains active.
        RectF viewableSceneLimits = config.getViewableSceneLimits();

        // Top limit uses the top edge of the viewable rectangle.
        if ( config.isViewableLimitEnabledTop() )
            this.nativeSetViewableSceneLimitTop(viewableSceneLimits.top);
        else
            this.nativeDisableViewableSceneLimitTop();


        // Bottom limit uses the bottom edge.
        if ( config.isViewableLimitEnabledBottom() )
            this.nativeSetViewableSceneLimitBottom(viewableSceneLimits.bottom);
        else
            this.nativeDisableViewableSceneLimitBottom();

        // Horizontal limit takes left and right together.
        if ( config.isViewableLimitEnabledHorizontal() )
            this.nativeSetViewableSceneLimitHorizontal(viewableSceneLimits.left, viewableSceneLimits.right);
        else
            this.nativeDisableViewableSceneLimitHorizontal();

        // Add viewport config to JNI
        SensorFusion fusion = Orion360.getInstance().getSensorFusion();
        // Layout, mapping, projection and effect go to native code as their enum codes;
        // mCurrentConfig holds the same values as config after the copy above.
        this.nativeSetViewportSourceLayout( mCurrentConfig.getSourceLayout().code );
        this.nativeSetViewportTargetLayout( mCurrentConfig.getTargetLayout().code );
        this.nativeSetViewportMapping( mCurrentConfig.getMapping().code );
        this.nativeSetViewportProjection( mCurrentConfig.getProjection().code );
        this.nativeSetViewportImageFx( mCurrentConfig.getImageFX().code );
        // Field of view and zoom belong to SensorFusion, not to the native viewport.
        fusion.setViewportFOVDegrees(config.getFov(), config.getFovMin(), config.getFovMax());
        fusion.setViewportZoom(config.getZoom());

        // Barrel parameters go last: image offsets, lens center offset, distortion coefficients,
        // then fill scale.
        this.nativeSetBarrelImageOffset(
                mCurrentConfig.getBarrelLeftImageOffsetX(), mCurrentConfig.getBarrelLeftImageOffsetY(),
                mCurrentConfig.getBarrelRightImageOffsetX(), mCurrentConfig.getBarrelLensCenterOffsetY());

        this.nativeSetBarrelLensCenterOffset(
                mCurrentConfig.getBarrelLensCenterOffsetX(), mCurrentConfig.getBarrelLensCenterOffsetY());

        this.nativeSetBarrelDistortionCoeffs(
                mCurrentConfig.getBarrelDistortionCoeffA(), mCurrentConfig.getBarrelDistortionCoeffB(),
                mCurrentConfig.getBarrelDistortionCoeffC(), mCurrentConfig.getBarrelDistortionCoeffD() );

        this.nativeSetBarrelFillScale( mCurrentConfig.getBarrelFillScale() );

    }

    //---------------------------------------------
    // Methods for setting up specific view parameters
    //---------------------------------------------
    public void setViewportZoom(float scale) {

        // Helper method for updating viewport zoom parameter (zoom in/out needed at touch control).
        // Basically just set the parameters in the configuration and apply
        SensorFusion fusion = Orion360.getInstance().getSensorFusion();
        // The config stores the zoom SensorFusion returns, keeping mCurrentConfig in line with the
        // zoom actually in use.
        float newZoom = fusion.setViewportZoom(scale);
        mCurrentConfig.setZoom(newZoom);
    }

    public void setSourceLayout(Layout layout) throws NotSupportedException {

        // Set-check-apply pattern: the new value goes into mCurrentConfig, the whole config is
        // checked, and only then is native code updated; a NotSupportedException restores the old
        // value before rethrowing.
        Layout oldlayout = mCurrentConfig.getSourceLayout();
        mCurrentConfig.setSourceLayout(layout);

        try {
            // Check that configuration is supported with current phone settings
            checkSupported(mCurrentConfig);
            // Apply parameter to JNI
            this.nativeSetViewportSourceLayout( mCurrentConfig.getSourceLayout().code );
        }
        // Exception is forwarded up the chain but stored configuration is revert back to previous (still valid)
        catch (NotSupportedException e) {
            mCurrentConfig.setSourceLayout(oldlayout);
            throw e;
        }

    }

    /**
     * Same pattern for the target layout; split layouts also run the viewport_split license check.
     */
    public void setTargetLayout(Layout layout) throws NotSupportedException {

        Layout oldlayout = mCurrentConfig.getTargetLayout();
        mCurrentConfig.setTargetLayout(layout);

        try {
            // Check that configuration is supported with current phone settings
            checkSupported(mCurrentConfig);
            // Apply parameter to JNI
            this.nativeSetViewportTargetLayout( mCurrentConfig.getTargetLayout().code );
        }
        // Exception is forwarded up the chain but stored configuration is revert back to previous (still valid)
        catch (NotSupportedException e) {
            mCurrentConfig.setTargetLayout(oldlayout);
            throw e;
        }

    }

    /**
     * Starts from createDefaultConfig, so every other setting (layouts, projection, FOV, zoom,
     * mesh) returns to its default; if applyConfig throws, mCurrentConfig keeps its previous
     * value.
     */
    public void setMapping(Mapping mapping) throws NotSupportedException {

        // Create default config, set mapping parameter and try to apply
        OrionViewConfig newConf = createDefaultConfig(); newConf.setMapping(mapping);
        this.applyConfig(newConf);

        // Save configuration as a current
        mCurrentConfig = newConf;

    }

    /**
     * Same set-check-apply pattern as setSourceLayout, for the projection.
     */
    public void setProjection(Projection projection) throws NotSupportedException {

        Projection oldprojection = mCurrentConfig.getProjection();
        mCurrentConfig.setProjection(projection);

        try {
            // Check that configuration is supported with current phone settings
            checkSupported(mCurrentConfig);
            // Apply parameter to JNI
            this.nativeSetViewportProjection(mCurrentConfig.getProjection().code);
        }
        // Exception is forwarded up the chain but stored configuration is revert back to previous (still valid)
        catch (NotSupportedException e) {
            mCurrentConfig.setProjection(oldprojection);
            throw e;
        }

    }

    /**
     * Same set-check-apply pattern, for the image effect.
     */
    public void setImageFX(ImageFX fxType) throws NotSupportedException {

        ImageFX oldfx = mCurrentConfig.getImageFX();
        mCurrentConfig.setImageFX(fxType);

        try {
            // Check that configuration is supported with current phone settings
            checkSupported(mCurrentConfig);
            // Apply parameter to JNI
            this.nativeSetViewportImageFx( mCurrentConfig.getImageFX().code );
        }
        // Exception is forwarded up the chain but stored configuration is revert back to previous (still valid)
        catch (NotSupportedException e) {
            mCurrentConfig.setImageFX(oldfx);
            throw e;
        }

    }

    /**
     * Example: 1.5 is stored as 1.0, -0.2 as 0.0, and 0.4 is passed unchanged.
     */
    public void setPreviewAlpha( float alpha ) {

        // Limit to range [0.0, 1.0]
        if ( alpha > 1.0f ) alpha = 1.0f;
        else if ( alpha < 0.0f ) alpha = 0.0f;

        // Set preview alpha parameter
        this.nativeSetPreviewAlpha( alpha );
    }

    /**
     * Blocks the calling thread until the GL thread draws its next frame, so it must not be called
     * on the GL thread itself, where onDrawFrame could never run to release the wait.
     */
    public final Bitmap captureScreenshot() throws LicenseVerificationException {

        // Make a license check
        Orion360.getInstance().verifyLicenseFeature("screenshots");

        // Capture screenshot by registering a hook to be called on next frame, and then wait
        // for the capture to be ready
        synchronized ( mScreenshotLock ) {
            // The flag is raised while holding the lock, and the loop re-waits on spurious wakeups
            // until onDrawFrame has cleared it.
            try {
                Logger.logD(TAG, "Capturing screenshot...");
                mScreenshotOnNextFrame = true;
                while ( mScreenshotOnNextFrame ) mScreenshotLock.wait();
                Logger.logD(TAG, "Screenshot ready.");
            } catch ( InterruptedException e ) {
                // No screenshot; the caller's thread stays interrupted
                Thread.currentThread().interrupt();
                // On interrupt no bitmap is returned and the interrupt status is restored for the
                // caller.
                return null;
            }
        }

        // Returns the shared bitmap field, which a later capture of either kind replaces.
        return mScreenshot;
    }

    /**
     * Returns immediately; the bitmap arrives through OnScreenshotReadyListener on the UI thread
     * after the next frame.
     */
    public final void captureScreenshotAsync() throws LicenseVerificationException {

        // Make a license check
        Orion360.getInstance().verifyLicenseFeature("screenshots");

        mScreenshotAsyncOnNextFrame = true;
    }

    //---------------------------------------------
    // Methods for checking if some specific viewer
    // configuration is supported. Note that certain
    // checks include license checks as some settings
    // are available only under some license.
    //---------------------------------------------
    private final void checkSupportedSourceLayout(Layout layout) throws NotSupportedException {

        // Unknown layout is not supported
        if ( (layout==Layout.UNKNOWN) )
            throw new NotSupportedException("Source layout not supported: " + layout.getDescription());
    }

    /**
     * UNKNOWN is rejected first; the split layouts then need the viewport_split license feature.
     */
    private final void checkSupportedTargetLayout(Layout layout) throws NotSupportedException, LicenseVerificationException {

        // Unknown layout is not supported
        if ( (layout==Layout.UNKNOWN ) )
            throw new NotSupportedException("Target layout not supported: " + layout.getDescription());

        // Check specific license if split views are set
        if ( ( layout==Layout.SPLIT_HORIZONTAL )||( layout==Layout.SPLIT_VERTICAL ) ) {
            Orion360.getInstance().verifyLicenseFeature("viewport_split");
        }

    }

    /**
     * UNKNOWN is rejected; PLANAR additionally needs the kolor_shaders license feature.
     */
    private final void checkSupportedMapping(Mapping mapping) throws NotSupportedException, LicenseVerificationException {

        // Unknown mapping is not supported
        if ( mapping==Mapping.UNKNOWN )
            throw new NotSupportedException("Mapping not supported: " + mapping.getDescription());

        // Kolor algorithms are available only with specific license
        if ( mapping==Mapping.PLANAR ) Orion360.getInstance().verifyLicenseFeature("kolor_shaders");

    }

    /**
     * Only UNKNOWN is rejected here.
     */
    private final void checkSupportedProjection(Projection projection, OrionViewConfig config) throws NotSupportedException {

        // Unknown projection is not supported
        if ( projection==Projection.UNKNOWN )
            throw new NotSupportedException("Projection not supported: " + projection.getDescription());

    }

    /**
     * Only UNKNOWN is rejected here.
     */
    private final void checkSupportedImageFX(ImageFX imageFX, OrionViewConfig config) throws NotSupportedException {

        // Unknown image effect is not supported
        if ( imageFX ==ImageFX.UNKNOWN )
            throw new NotSupportedException("Image FX not supported: " + imageFX.getDescription());

    }

    /**
     * Checks run in this fixed order and the first failure is thrown, so later fields are not
     * checked.
     */
    public final void checkSupported(OrionViewConfig config) throws NotSupportedException {
        checkSupportedSourceLayout( config.getSourceLayout() );
        checkSupportedTargetLayout( config.getTargetLayout() );
        checkSupportedMapping( config.getMapping() );
        checkSupportedProjection( config.getProjection(), config );
        checkSupportedImageFX( config.getImageFX(), config );
    }

    /**
     * Only NotSupportedException maps to false; a license failure from the target layout or
     * mapping check is thrown to the caller.
     */
    public final boolean isSupported(OrionViewConfig config) {
        try {
            this.checkSupported( config );
            return true;
        } catch ( NotSupportedException e ) {}
        return false;
    }

    public final boolean isSupportedSourceLayout(Layout layout) {
        try {
            this.checkSupportedSourceLayout( layout );
            return true;
        } catch ( NotSupportedException e ) {}
        return false;
    }

    /**
     * Both catches are needed because license failures arrive as the separate unchecked
     * LicenseVerificationException, not as NotSupportedException.
     */
    public final boolean isSupportedTargetLayout(Layout layout) {
        try {
            this.checkSupportedTargetLayout( layout );
            return true;
        } catch (NotSupportedException e) {
        } catch ( LicenseVerificationException e ) {}
        return false;
    }

    /**
     * Returns false both for UNKNOWN and for PLANAR without the license.
     */
    public final boolean isSupportedMapping(Mapping mapping) {
        try {
            this.checkSupportedMapping( mapping );
            return true;
        } catch (NotSupportedException e) {
        } catch ( LicenseVerificationException e ) {}
        return false;
    }

    /**
     * Only UNKNOWN returns false here.
     */
    public final boolean isSupportedProjection(Projection projection, OrionViewConfig config) {
        try {
            this.checkSupportedProjection( projection, config );
            return true;
        } catch ( NotSupportedException e ) {}
        return false;
    }

    /**
     * Only UNKNOWN returns false here.
     */
    public final boolean isSupportedImageFX(ImageFX imageFx, OrionViewConfig config) {
        try {
            this.checkSupportedImageFX( imageFx, config );
            return true;
        } catch ( NotSupportedException e ) {}
        return false;
    }

    //---------------------------------------------
    // Listeners
    //---------------------------------------------

    // Rendering context status change event
    public interface OnContextStatusChangeListener {
        /**
         * Called on the main thread with true when both context and surface exist, and with false
         * when the context is destroyed.
         */
        void onContextStatusChanged(boolean contextAvailable);
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setOnContextStatusChangeListener(OnContextStatusChangeListener listener) {
        mOnContextStatusChangeListener = listener;
    }

    /**
     * Called for a press released without passing the drag hysteresis or entering zoom.
     */
    public interface OnClickListener {
        void onClick(OrionSurfaceView source, MotionEvent event);
    }

    public void setOnClickListener(OnClickListener listener){
        mOnClickListener = listener;
    }

    // Pointing start / end (i.e. pressing down, release)
    public interface OnPointingListener {
        /**
         * surfacePos is normalized with y pointing up; persPos and scenePos come from SensorFusion
         * for the same point.
         */
        void onPointingBegins(OrionSurfaceView source, PointF surfacePos, Vec3F persPos, Vec3F scenePos);
        void onPointingEnds(OrionSurfaceView source, PointF surfacePos, Vec3F persPos, Vec3F scenePos);
    }

    /**
     * Replaces any earlier listener; null stops pointing callbacks.
     */
    public void setOnPointingListener(OnPointingListener listener){
        mOnPointingListener = listener;
    }

    // Screenshot ready
    public interface OnScreenshotReadyListener {
        /**
         * Receives the same bitmap that mScreenshot holds at delivery time.
         */
        void onScreenshotReady(OrionSurfaceView source, Bitmap screenshot);
    }

    public void setOnScreenshotReadyListener(OnScreenshotReadyListener listener) {
        mOnScreenshotReadyListener = listener;
    }

    /**
     * Registration is held by the shared SensorFusion, not by this view.
     */
    public void registerOrientationChangeListener( SensorFusion.Listener listener ) {
        Orion360.getInstance().getSensorFusion().registerOrientationChangeListener(listener);
    }

    public void unregisterOrientationChangeListener( SensorFusion.Listener listener ) {
        Orion360.getInstance().getSensorFusion().unregisterOrientationChangeListener(listener);
    }

    //---------------------------------------------
    // TAG INTERFACE
    //---------------------------------------------
    public final void createTag(int index) throws LicenseVerificationException {
        // Make a license check
        Orion360.getInstance().verifyLicenseFeature("tags");
        // After the license check, a Java-side entry is added so the tag can be recreated after a
        // context loss; an existing entry for the same index is kept with its data.
        synchronized (mTags) {
            if ( !mTags.containsKey(index)) mTags.put(index, new TagData());
        }
        // The native tag is created whether or not the index already existed.
        Orion360.getInstance().createTag(index);
    }

    /**
     * Removed from the replay map first, then from native code.
     */
    public void deleteTag(int index) {
        synchronized (mTags) {
            if ( mTags.containsKey(index) ) mTags.remove(index);
        }
        Orion360.getInstance().deleteTag(index);
    }

    /**
     * Clears both the replay map and every native tag.
     */
    public void deleteAllTags() {
        synchronized (mTags) {
            mTags.clear();
        }
        Orion360.getInstance().deleteAllTags();
    }

    /**
     * Hiding is recorded by clearing the stored location, so a tag without a rotation is recreated
     * without a location.
     */
    public void hideTag(int index) {
        if ( mTags.containsKey(index) ) mTags.get(index).location = null;
        Orion360.getInstance().hideTag(index);
    }

    /**
     * Every stored location is cleared, then native code hides all tags.
     */
    public void hideAllTags() {
        for ( TagData data : mTags.values() ) data.location = null;
        Orion360.getInstance().hideAllTags();
    }

    /**
     * Returns null for an unknown index or a hidden tag.
     */
    public Vec3F getTagLocation(int index) {
        return mTags.containsKey(index) ? mTags.get(index).location : null;
    }

    /**
     * Vectors shorter than 0.01 are ignored entirely, including native code; others are scaled to
     * unit length, e.g. (0, 0, -2) becomes (0, 0, -1).
     */
    public void setTagLocation( int index, Vec3F newloc ) {

        // Scene coordinate length can't be zero. Ignore in this case
        if ( newloc.length() < 0.01 ) return;

        // Scene coordinates must reside on a unit sphere
        newloc.setUnit();

        // Update location and clear previous potential rotation data
        if ( mTags.containsKey(index) ) {
            // Location replaces any rotation so the replay in onSurfaceCreated uses this location.
            mTags.get(index).location = newloc;
            mTags.get(index).rotation = null;
        }

        // Update location to JNI
        Orion360.getInstance().setTagLocation(index, newloc);
    }

    /**
     * Convenience overload that builds the vector and applies the same length and unit-sphere
     * rules.
     */
    public void setTagLocation( int index, float sx, float sy, float sz ) {
        setTagLocation( index, new Vec3F(sx, sy, sz) );
    }

    /**
     * For known tags the location is derived by rotating the forward vector (0, 0, -1); with the
     * identity rotation the location stays (0, 0, -1). Native code is updated even for unknown
     * indices.
     */
    public void setTagRotation( int index, QuatF rotation ) {
        if (mTags.containsKey(index)) {
            mTags.get(index).rotation = rotation;
            // Update also location to tag
            Vec3F loc = new Vec3F(0.0f, 0.0f, -1.0f);
            Matrix33f matrix = Matrix33f.fromQuaternion(rotation);
            loc.setMultiply(matrix, loc);
            mTags.get(index).location = loc;
        }
        Orion360.getInstance().setTagRotation(index, rotation);
    }

    /**
     * Stored for replay only if the tag exists; native code is always updated.
     */
    public void setTagAssetFilename( int index, String assetFilename ) {
        if ( mTags.containsKey(index)) mTags.get(index).assetFilename = assetFilename;
        Orion360.getInstance().setTagAssetFilename(index, assetFilename);
    }

    /**
     * Stored scale is replayed only when both values are non-negative.
     */
    public void setTagScale( int index, float x, float y ) {
        if ( mTags.containsKey(index)) {
            mTags.get(index).scaleX = x;
            mTags.get(index).scaleY = y;
        }
        Orion360.getInstance().setTagScale(index, x, y);
    }

    /**
     * Stored for replay if the tag exists, and always sent to native code.
     */
    public void setTagAlpha( int index, float alpha ) {
        if ( mTags.containsKey(index)) mTags.get(index).alpha = alpha;
        Orion360.getInstance().setTagAlpha(index, alpha);
    }

    /**
     * Translation is stored per axis for replay and always sent to native code.
     */
    public void setTagTranslation( int index, float x, float y ) {
        if ( mTags.containsKey(index)) {
            mTags.get(index).transX = x;
            mTags.get(index).transY = y;
        }
        Orion360.getInstance().setTagTranslation(index, x, y);
    }

    /**
     * Every event is consumed; pointer events update SensorFusion's pointer count and drive the
     * TOUCH_* state machine.
     */
    @Override
    public boolean onTouchEvent( MotionEvent e ) {

        // Interpret touching events
        // Three modes:
        //  TOUCH_CLICK    Not moving from first position pressed down
        //  TOUCH_DRAG     Moving from first position without zooming
        //  TOUCH_ZOOM     Hit with two fingers simultaneously and adjusting the distance


        int action = e.getAction(); action &= MotionEvent.ACTION_MASK;

        // Screen coordinates (normalized)
        float screenLengthHalf = (getWidth()>getHeight()) ? (getWidth()/2) : (getHeight()/2);
        // The primary pointer is normalized by half the longer side with y flipped. Example:
        // 1920x1080 view, touch at (1440, 270): half length 960, pnx = (1440-960)/960 = 0.5, pny =
        // -(270-540)/960 = 0.28125.
        float px = e.getX(0) , py = e.getY(0); //Get the normalized touch coordinate
        float pnx = (px - (getWidth()/2)) / screenLengthHalf;
        float pny = -(py - (getHeight()/2)) / screenLengthHalf;
        // The perspective and scene coordinates below are computed for every event, though only
        // DOWN and UP pass them on.
        PointF surfaceCoords = new PointF(pnx, pny);

        // Perspective coordinates (on front image plane)
        Vec3F persCoords = Orion360.getInstance().getSensorFusion().getPerspectiveCoordinates(pnx, pny);

        // Scene coordinates (on full source spectrum where source is mapped)
        Vec3F sceneCoords = Orion360.getInstance().getSensorFusion().getSceneCoordinates(pnx, pny);

        // ACTION_MASK has already removed the pointer index bits, so POINTER_DOWN and POINTER_UP
        // match for any finger.
        switch ( action ) {

            case MotionEvent.ACTION_DOWN:

                // A press starts as a click at the touch point.
                mTouchFirst.set(e.getX(0), e.getY(0));
                mTouch.set(mTouchFirst); mTouchMode = TOUCH_CLICK;

                if ( mOnPointingListener != null ) mOnPointingListener.onPointingBegins(this, surfaceCoords, persCoords, sceneCoords);

                // Tells SensorFusion one finger is down.
                Orion360.getInstance().getSensorFusion().setPointerCount(1);

                break;

            case MotionEvent.ACTION_UP:

                // Pass onClick event
                if ( mOnClickListener != null) {
                    // A press that turned into a drag or zoom produces no click.
                    if ( mTouchMode == TOUCH_CLICK ) mOnClickListener.onClick(this, e);
                }

                // Pass onPointingEnds event
                if ( mOnPointingListener != null ) mOnPointingListener.onPointingEnds(this, surfaceCoords, persCoords, sceneCoords);

                // Revert touch mode
                mTouchMode = TOUCH_NONE;

                // No fingers remain.
                Orion360.getInstance().getSensorFusion().setPointerCount(0);

                break;

            case MotionEvent.ACTION_MOVE:

                // Uses the first pointer; mTouchLast still holds the previous event's position.
                mTouch.set(e.getX(), e.getY());

                // Drag mode
                if ( mTouchMode == TOUCH_CLICK ) {
                    // Crossing the hysteresis only switches to drag; scrolling starts on the
                    // following move.
                    double dist = Math.sqrt( Math.pow(mTouch.x-mTouchFirst.x, 2) + Math.pow(mTouch.y-mTouchFirst.y, 2) );
                    if ( dist > TOUCH_DRAG_HYSTERESIS ) {
                        mTouchMode = TOUCH_DRAG;
                    }
                }
                else if ( mTouchMode == TOUCH_DRAG ) {
                    // Scrolls by the movement between the previous and the current event.
                    touchScroll( mTouchLast.x, mTouchLast.y, mTouch.x, mTouch.y );
                }
                else if ( mTouchMode == TOUCH_ZOOM ) {
                    // Vector from the second finger to the first in pixels.
                    PointF touchNewVector = new PointF(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
                    float newDoubleTouchDistance = touchNewVector.length();
                    // Distances of 10 pixels or less skip zooming; otherwise the ratio scales
                    // zoom, e.g. fingers moving from 200 to 220 pixels apart give 1.1.
                    if ( newDoubleTouchDistance > 10.0f ) {
                        float scaleChange = newDoubleTouchDistance / mDoubleTouchDistance;
                        SensorFusion fusion = Orion360.getInstance().getSensorFusion();
                        float newZoom = fusion.increaseViewportZoom(scaleChange);
                        mCurrentConfig.setZoom(newZoom);
                    }
                    mDoubleTouchDistance = newDoubleTouchDistance;
                    // The change in finger angle rotates the view; previous vector (100, 0) at
                    // angle 0 and new vector (0, 100) at angle pi/2 give -pi/2.
                    double angle = Math.atan2(mTouchPreviousVector.y, mTouchPreviousVector.x) - Math.atan2(touchNewVector.y, touchNewVector.x);
                    Orion360.getInstance().getSensorFusion().applyRotation((float) angle);
                    mTouchPreviousVector = touchNewVector;
                    mTouchMid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                    // The two-finger midpoint also pans the view, like a drag.
                    touchScroll( mTouchMidLast.x, mTouchMidLast.y, mTouchMid.x, mTouchMid.y );
                }


                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // Starts the pinch state from the two current fingers.
                mTouchPreviousVector.set(e.getX(0)-e.getX(1), e.getY(0)-e.getY(1));
                mTouchInitialDist = mDoubleTouchDistance = mTouchPreviousVector.length();
                mTouchMid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
                mTouchMidLast.set(mTouchMid);
                // Zoom mode is entered only if the fingers are more than 10 pixels apart;
                // otherwise the previous mode continues.
                if ( mTouchInitialDist > 10.0f ) mTouchMode = TOUCH_ZOOM;

                Orion360.getInstance().getSensorFusion().setPointerCount(2);

                break;

            case MotionEvent.ACTION_POINTER_UP:

                // After one finger lifts, the remaining finger does nothing until a new press, and
                // no click follows.
                mTouchMode = TOUCH_NONE;

                Orion360.getInstance().getSensorFusion().setPointerCount(1);

                break;

        }

        // Store current values as a previous
        mTouchLast.set(mTouch);
        // Saved after every event, including DOWN, so the first drag step is measured from the
        // press point.
        mTouchMidLast.set(mTouchMid);

        // Set event consumed
        return true;
    }

    /**
     * Each axis is mapped to -1..1 on its own size, unlike the longer-side normalization in
     * onTouchEvent. Example: width 1080, x 810 gives (1620-1080)/1080 = 0.5; height 1920, y 480
     * gives (-960+1920)/1920 = 0.5.
     */
    private void touchScroll( float oldX, float oldY, float newX, float newY ) {
        // Touch positions are given pixel units. Scroll needs them in relative units of view size.
        // Flipping the y is needed.
        oldX = (2*oldX-getWidth()) / getWidth();
        oldY = (-2*oldY+getHeight()) / getHeight();
        newX = (2*newX-getWidth()) / getWidth();
        newY = (-2*newY+getHeight()) / getHeight();
        Orion360.getInstance().getSensorFusion().applyScroll( oldX, oldY, newX, newY );
    }

    //---------------------------------------------
    // TEXTURE METHODS
    //---------------------------------------------

    public final void setPreviewImagePath(String path) throws LicenseVerificationException {
        // Parses the string as a Uri; loadPreviewTexture later accepts only paths under external
        // storage or the app files directory.
        this.setPreviewImageURI(Uri.parse(path));
    }

    /**
     * Only records the URI and raises a flag; the decode and upload happen on the GL thread at the
     * next frame, where the context is current.
     */
    public final synchronized void setPreviewImageURI(Uri uri) throws LicenseVerificationException {

        // Make a license check
        Orion360.getInstance().verifyLicenseFeature("preview_image");

        // Set preview image URI
        Logger.logI(TAG, "setPreviewImageURI(), URI =  " + uri.getPath());

        // General license verification runs in addition to the preview_image feature check.
        Orion360.getInstance().verifyLicense();
        mPreviewImageUri = uri;
        mPreviewTextureLoadOnNextFrame = true; // Load preview texture on the next frame
    }

    /**
     * Returns the last URI set, whether or not it loaded successfully.
     */
    public Uri getPreviewImageUri() {
        return mPreviewImageUri;
    }

    /**
     * Returns the existing ID if there is one; otherwise queries the maximum texture size,
     * allocates and configures a texture, loads any pending image and hands the texture to native
     * code. Runs on the GL thread from onContextStatusChanged(true).
     */
    private int createPreviewTexture() {

        if (mPreviewTextureID != 0) {

            return mPreviewTextureID;

        } else {

            Logger.logD(TAG, "createPreviewTexture(), thread = " + Thread.currentThread().getName());

            // Query maximum texture size
            int[] maxSize = new int[1]; GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            // Must be set before loadPreviewTexture below, since the downsampling loop compares
            // against it.
            mMaxTextureSize = maxSize[0];
            Logger.logD(TAG, "Maximum texture size: " + mMaxTextureSize);

            // Store max texture size for later use
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            // The maximum texture size is saved in the default shared preferences under
            // MAX_TEXTURE_SIZE; commit writes it synchronously.
            SharedPreferences.Editor prefsEditor = prefs.edit(); prefsEditor.putInt("MAX_TEXTURE_SIZE",
                    mMaxTextureSize); prefsEditor.commit();

            // Allocate one texture
            int[] textures = new int[1];
            // Any pending GL errors are logged right after each GL call.
            GLES20.glGenTextures(1, textures, 0);
            checkGlError("glGenTextures");
            mPreviewTextureID = textures[0];
            // An ID of 0 means allocation failed; the method then returns 0 without loading or
            // handing anything to native code.
            if ( mPreviewTextureID == 0 ) {
                Logger.logW(TAG, "Could not create texture!");
                return 0;
            } else Logger.logD(TAG, "GL Texture created:" + mPreviewTextureID);

            // Bind texture to GL target and set parameters
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPreviewTextureID);
            checkGlError("glBindTexture " + mPreviewTextureID);
            // Nearest filtering when shrinking, linear when enlarging; edges are clamped on both
            // axes so no wrapping occurs.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            checkGlError("glTexParameterf GL_TEXTURE_MIN_FILTER GL_NEAREST");
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            checkGlError("glTexParameterf GL_TEXTURE_MAG_FILTER GL_LINEAR");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameteri GL_TEXTURE_WRAP_S GL_CLAMP_TO_EDGE");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameteri GL_TEXTURE_WRAP_T GL_CLAMP_TO_EDGE");

            // Load texture
            this.loadPreviewTexture();

            // Send texture and transformation matrix to JNI
            nativeSetViewportPreviewTexture(mPreviewTextureID);
            // The matrix maps the vertical texture coordinate t to 1 - t, e.g. 0 becomes 1 and
            // 0.25 becomes 0.75.
            setVerticalFlip(mPreviewSTMatrix);
            nativeSetPreviewSTMatrix(mPreviewSTMatrix);

            return mPreviewTextureID;
        }
    }

    /**
     * Deletes the preview texture and zeroes its ID so the next createPreviewTexture allocates a
     * new one; the current EGL context is fetched only for logging.
     */
    protected void releaseTextures() {

        // (Must be called inside update/drawing thread or during pause)
        Logger.logD(TAG, "Releasing textures, thread = " + Thread.currentThread().getName());
        EGLContext eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        Logger.logV(TAG, "eglContext: " + eglContext);

        if ( mPreviewTextureID != 0 ) {
            int[] textures = new int[1];
            textures[0] = mPreviewTextureID;
            GLES20.glDeleteTextures(1, textures, 0); mPreviewTextureID = 0;
        }
    }

    /**
     * Needs both a texture and a URI; only paths under external storage or the app files directory
     * are decoded, other paths are logged and skipped.
     */
    private void loadPreviewTexture() {

        // Some initial checks
        if (mPreviewTextureID == 0) {
            return;
        } if ( mPreviewImageUri == null ) {
            return;
        }

        // Check if file is on local storage
        String uriPath = mPreviewImageUri.getPath();
        if ( uriPath.startsWith(Environment.getExternalStorageDirectory().getPath()) ||
                uriPath.startsWith(mContext.getFilesDir().getPath()) ) {
            this.loadTextureFromImageFile( new File(uriPath) );
        }
        // Otherwise it is not a local file, which is not supported
        else {
            Logger.logE(TAG, "Cannot load texture. Not a local file, and downloading is not supported yet");
        }

    }

    /**
     * The file is decoded twice: first for bounds only, then with a power-of-two sample size that
     * keeps both sides within mMaxTextureSize. Example: 8000x4000 with a limit of 4096 tries 1
     * (8000 too wide), then 2, giving 4000x2000.
     */
    protected void loadTextureFromImageFile(File file) {

        if (file.isFile()) {

            // Query image size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), opts);

            // Iteratively find suitable downsample size to make decoding valid for the maximum
            // allowed texture size and to save memory.
            opts.inSampleSize = 1;
            while ( (opts.outWidth/opts.inSampleSize > mMaxTextureSize) ||
                    (opts.outHeight/opts.inSampleSize > mMaxTextureSize) ) {
                opts.inSampleSize *= 2;
            }

            // Decode downsampled image
            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);

            // Transfer bitmap to GL texture
            if (bitmap == null) {
                Logger.logE(TAG, "Cannot load texture. Could not decode bitmap. Uri = " + file.getPath());
                return;
            }
            // Uploads to whichever texture is bound to GL_TEXTURE_2D at level 0, so callers bind
            // the preview texture first, as createPreviewTexture and onDrawFrame do.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            // Update texture size properties
            mImageWidth = opts.outWidth;
            // Read after the second decode, so these are the dimensions of the decoded bitmap.
            mImageHeight = opts.outHeight;
            // Set only after a successful upload; decode failures return earlier and leave the
            // size unchanged.
            mImageSizeChanged = true;

            // Release image bitmap
            bitmap.recycle();


        } else {
            // Missing paths and directories are logged and no texture data is uploaded.
            Logger.logE(TAG, "Cannot load texture. Source file does not exist, or is not a file. Uri = " + file.getPath());
        }



    }


    //---------------------------------------------
    // HELPERS
    //---------------------------------------------
    protected void setVerticalFlip( float[] outMatrix ) {
        // Column-major 4x4 matrix: element 5 is -1 and element 13 is 1, so t' = 1 - t while s and
        // the other components pass through unchanged.
        outMatrix[0]=1; outMatrix[4]=0; outMatrix[8]=0; outMatrix[12]=0;
        outMatrix[1]=0; outMatrix[5]=-1; outMatrix[9]=0; outMatrix[13]=1;
        outMatrix[2]=0; outMatrix[6]=0; outMatrix[10]=1; outMatrix[14]=0;
        outMatrix[3]=0; outMatrix[7]=0; outMatrix[11]=0; outMatrix[15]=1;
    }


    /**
     * glGetError returns one queued error per call, so the loop drains and logs all of them for
     * the given operation.
     */
    protected void checkGlError(String op) {

        // Logs all pending GL errors
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.logE(TAG, op + ": glError " + error);
        }
    }

    //---------------------------------------------
    // OpenGL ES 2.0 context factory that creates
    // and releases the context. Creation and
    // releasing of context is signaled to listeners.
    //---------------------------------------------
    private class ContextFactory implements GLSurfaceView.EGLContextFactory {

        //OpenGL ES 2.0 context creation flag
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        /**
         * Native code is notified before the context exists; the context requests client version 2
         * and shares no objects with another context.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {

            Logger.logD(TAG, "creating OpenGL ES 2.0 context, thread = " + Thread.currentThread().getName());

            nativeOnSurfaceCreated();

            // Create context for OpenGL ES 2.0
            int[] attribute_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribute_list);
            // Success is judged by the EGL error code right after creation.
            int error = egl.eglGetError();

            // If created, signal context status change
            if ( error == EGL10.EGL_SUCCESS ) {
                // The context counts as available only once the surface is also created; on a
                // first start the surface is not yet created, so the available signal comes from
                // onSurfaceChanged instead.
                boolean oldstatus = mSurfaceCreated&&mEGLContextAvailable;
                boolean newstatus = mSurfaceCreated;
                mEGLContextAvailable = true;
                if (newstatus&&!oldstatus) {
                    onContextStatusChanged( true );
                }
            } else {
                Logger.logE(TAG, "Could not create EGL context: error = " + error);
            }

            // The context is returned even on failure, leaving the outcome to GLSurfaceView.
            return context;
        }

        /**
         * Flags are cleared and listeners signaled before eglDestroyContext, so
         * nativeReleaseAssets in onContextStatusChanged(false) still runs with the context alive.
         */
        public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context ) {
            Logger.logD(TAG, "Destroying EGL context, thread = " + Thread.currentThread().getName());

            // Signal context release
            mEGLContextAvailable = false;
            mSurfaceCreated = false;
            onContextStatusChanged( false );

            // Destroy EGL context and notify JNI code
            egl.eglDestroyContext(display, context);
            // Native code learns of the destroyed surface only after the context itself is gone.
            nativeOnSurfaceDestroyed();
        }
    }

    //---------------------------------------------
    // JNI: Source and target control
    //---------------------------------------------
    protected native void nativeSetSTMatrix( float[] stMatrix );
    /**
     * Receives the preview texture transform built by setVerticalFlip.
     */
    protected native void nativeSetPreviewSTMatrix( float[] stMatrix );
    protected native void nativeSetSourceSize( int width, int height );
    /**
     * Limits are passed top, bottom, left, right, matching the call in applyConfig.
     */
    protected native void nativeSetSourceLimits( float topLimit, float bottomLimit, float leftLimit, float rightLimit );
    private native void nativeOnResume();
    private native void nativeOnPause();
    protected native void nativeSetViewportTexture(int textureID, int target);
    /**
     * Given the texture allocated in createPreviewTexture.
     */
    protected native void nativeSetViewportPreviewTexture(int textureID);

    //---------------------------------------------
    // JNI: Event methods
    //---------------------------------------------
    private native void nativeOnSurfaceCreated();
    private native void nativeOnSurfaceDestroyed();
    /**
     * Called from onSurfaceCreated with the app's asset manager; nativeReleaseAssets undoes it
     * when the context goes away.
     */
    private native void nativeLoadAssets( AssetManager assetManager );
    private native void nativeReleaseAssets();

    //---------------------------------------------
    // JNI: Viewport control
    //---------------------------------------------
    private native void nativeSetViewportSourceLayout( int code );
    /**
     * Each viewport setter takes the code of the matching OrionViewConfig enum.
     */
    private native void nativeSetViewportTargetLayout( int code );
    private native void nativeSetViewportProjection( int code );
    private native void nativeSetViewportMapping( int code );
    private native void nativeSetViewportImageFx( int code );
    /**
     * Called from onSurfaceChanged with the surface size in pixels.
     */
    private native void nativeSetViewportSize(int width, int height);
    protected native void nativeSetPreviewAlpha(float alpha);

    //---------------------------------------------
    // JNI: Mesh contol
    //---------------------------------------------
    private native void nativeSetSphereMeshDensity( int cols, int rows );
    /**
     * Same top, bottom, left, right order as the source limits.
     */
    private native void nativeSetSphereMeshLimits(float topLimit, float bottomLimit, float leftLimit, float rightLimit);
    private native void nativeResetSphereMeshConfig();
    /**
     * applyConfig supplies the mesh rectangle and texture rectangle here as left, bottom, right,
     * top.
     */
    private native void nativeAddSphereMeshPart( int x, int y, int width, int height, float clipOffsetX, float clipOffsetY, float clipExtentX, float clipExtentY );
    /**
     * Ends the reset, add, commit sequence in applyConfig.
     */
    private native void nativeCommitSphereMeshConfig();
    private native void nativeReleaseSphereMesh();

    //---------------------------------------------
    // JNI: Barrel configuration
    //---------------------------------------------
    private native void nativeSetBarrelImageOffset(float leftX, float leftY, float rightX, float rightY);
    /**
     * Lens center offset as an x and y pair.
     */
    private native void nativeSetBarrelLensCenterOffset(float x, float y);
    /**
     * Coefficients in the order a, b, c, d from the config.
     */
    private native void nativeSetBarrelDistortionCoeffs(float a, float b, float c, float d);
    private native void nativeSetBarrelFillScale(float scale);

    //---------------------------------------------
    // JNI: Viewable scene limits
    //---------------------------------------------
    private native void nativeSetViewableSceneLimitTop( float topLimit );
    /**
     * Each enable call here has a matching disable call; applyConfig always issues one of each
     * pair.
     */
    private native void nativeSetViewableSceneLimitBottom( float bottomLimit );
    private native void nativeSetViewableSceneLimitHorizontal( float leftLimit, float rightLimit );
    private native void nativeDisableViewableSceneLimitTop();
    private native void nativeDisableViewableSceneLimitBottom();
    private native void nativeDisableViewableSceneLimitHorizontal();

    //---------------------------------------------
    // Encapsulated classes
    //---------------------------------------------
    public class Dimension {
        /**
         * Inner class, so each instance is tied to the view that created it; fields default to 0
         * when the empty constructor is used.
         */
        public int width = 0; public int height = 0;
        Dimension() {}
        Dimension( int width, int height ) { this.width = width; this.height = height; }
    }

    /**
     * Java-side tag state replayed into each new GL context; defaults mark unset values: empty
     * filename, null location and rotation, scale -1, alpha 1, translation 0.
     */
    @SuppressWarnings("unused")
    private static class TagData {
        /**
         * Empty means no asset was assigned, so replay skips the call.
         */
        String assetFilename = "";
        /**
         * Unit-sphere position; null while hidden or never placed.
         */
        Vec3F location = null;
        /**
         * When set, replay uses it instead of the location.
         */
        QuatF rotation = null;
        /**
         * Negative means unset; replay requires both axes non-negative.
         */
        float scaleX = -1.0f;
        float scaleY = -1.0f;
        float transX = 0.0f;
        float transY = 0.0f;
        /**
         * Full opacity unless changed with setTagAlpha.
         */
        float alpha = 1.0f;
    }

}
