/*
 * Holds every setting an Orion view reads to build and draw its sphere: mesh density and angular
 * limits, optional mesh parts with their texture areas, source and target layouts, mapping,
 * projection, image effect, field of view and zoom, default view rotation and barrel distortion
 * values. Each value starts at a default and changes through plain setters with no range checks.
 * set makes a deep copy. getSphereMeshParts and getSphereMeshTextures build one whole-mesh part
 * when none has been added.
 */
package fi.solnotec.orion360;

import android.graphics.Rect;
import android.graphics.RectF;

import fi.solnotec.math.QuatF;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of an Orion view: the sphere mesh, the source and target layouts,
 * mapping, projection, image effect, field of view, zoom, default view rotation and
 * the barrel distortion of the split (VR) view.
 */
public class OrionViewConfig {

    /** Layout of the source image or of the target viewport. */
    public enum Layout {
        FULL(0, "Full"),
        SPLIT_HORIZONTAL(1, "Split horizontally"),
        SPLIT_VERTICAL(2, "Split vertically"),
        UNKNOWN(-1, "Unknown");

        /**
         * Numeric code of each layout, counting from 0, with -1 reserved for UNKNOWN; the other
         * enums follow the same scheme.
         */
        public final int code;
        private final String mDescription;

        Layout(int code, String description) {
            this.code = code;
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /** How the source is mapped into the scene. */
    public enum Mapping {
        SPHERE(0, "Sphere"),
        PLANAR(1, "Planar"),
        UNKNOWN(-1, "Unknown");

        public final int code;
        private final String mDescription;

        Mapping(int code, String description) {
            this.code = code;
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /** How the scene is projected to the viewport. */
    public enum Projection {
        RECTILINEAR(0, "Rectilinear"),
        UNKNOWN(-1, "Unknown");

        public final int code;
        private final String mDescription;

        Projection(int code, String description) {
            this.code = code;
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /** Image effect applied when rendering. */
    public enum ImageFX {
        NONE(0, "None"),
        UNKNOWN(-1, "Unknown");

        public final int code;
        private final String mDescription;

        ImageFX(int code, String description) {
            this.code = code;
            mDescription = description;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /** Thrown when a configuration can't be used. */
    public static class NotSupportedException extends Exception {
        static final long serialVersionUID = 1;

        public NotSupportedException(String message) {
            super(message);
        }
    }

    // Sphere mesh
    private int mSphereMeshCols = 64;
    /**
     * The default mesh is 64 by 64 cells.
     */
    private int mSphereMeshRows = 64;
    /**
     * Limits in degrees: left -180 to right 180 across and top 90 to bottom -90 up and down, so
     * the default spans the whole sphere.
     */
    private RectF mSphereLimits = new RectF(-180.0f, 90.0f, 180.0f, -90.0f);
    // Mesh parts, each stored as left = x, bottom = y, right = width, top = height (mesh cells),
    // and their texture areas as left = u0, bottom = v0, right = u1, top = v1
    private List<Rect> mSphereMeshParts = new ArrayList<Rect>();
    /**
     * Kept parallel with the parts list: entry i textures part i, so both lists are added to and
     * cleared together.
     */
    private List<RectF> mSphereMeshTextures = new ArrayList<RectF>();

    // Viewable scene limits (none enabled unless set)
    private RectF mViewableSceneLimits = new RectF(-180.0f, 90.0f, 180.0f, -90.0f);
    /**
     * Flags for the top, bottom and horizontal edges of the limits rectangle above, all off by
     * default.
     */
    private boolean mViewableLimitEnabledTop = false;
    private boolean mViewableLimitEnabledBottom = false;
    private boolean mViewableLimitEnabledHorizontal = false;

    // Viewport
    private Layout mSourceLayout = Layout.FULL;
    private Layout mTargetLayout = Layout.FULL;
    private Mapping mMapping = Mapping.SPHERE;
    private Projection mProjection = Projection.RECTILINEAR;
    private ImageFX mImageFX = ImageFX.NONE;
    /**
     * Field of view in degrees, with its allowed range of 15 to 110; setFov replaces all three
     * values at once.
     */
    private float mFov = 60.0f;
    private float mFovMin = 15.0f;
    private float mFovMax = 110.0f;
    private float mZoom = 1.0f;
    /**
     * Null means no default rotation has been set.
     */
    private QuatF mDefaultViewRotation = null;

    // Barrel distortion
    private float mBarrelLensCenterOffsetX = 0.0f;
    private float mBarrelLensCenterOffsetY = 0.0f;
    private float mBarrelDistortionCoeffA = 1.0f;
    private float mBarrelDistortionCoeffB = 0.0f;
    private float mBarrelDistortionCoeffC = 0.0f;
    private float mBarrelDistortionCoeffD = 0.0f;
    private float mBarrelFillScale = 1.0f;

    public OrionViewConfig() {
    }

    /**
     * Makes this configuration a deep copy of another one.
     */
    public void set(OrionViewConfig other) {
        // Every object member is copied into a new instance, including each mesh part rectangle.
        // Later changes to either configuration therefore do not reach the other.
        mSphereMeshCols = other.mSphereMeshCols;
        mSphereMeshRows = other.mSphereMeshRows;
        mSphereLimits = new RectF(other.mSphereLimits);
        mSphereMeshParts = new ArrayList<Rect>();
        for (Rect part : other.mSphereMeshParts) {
            mSphereMeshParts.add(new Rect(part));
        }
        mSphereMeshTextures = new ArrayList<RectF>();
        for (RectF texture : other.mSphereMeshTextures) {
            mSphereMeshTextures.add(new RectF(texture));
        }
        mViewableSceneLimits = new RectF(other.mViewableSceneLimits);
        mViewableLimitEnabledTop = other.mViewableLimitEnabledTop;
        mViewableLimitEnabledBottom = other.mViewableLimitEnabledBottom;
        mViewableLimitEnabledHorizontal = other.mViewableLimitEnabledHorizontal;
        mSourceLayout = other.mSourceLayout;
        mTargetLayout = other.mTargetLayout;
        mMapping = other.mMapping;
        mProjection = other.mProjection;
        mImageFX = other.mImageFX;
        mFov = other.mFov;
        mFovMin = other.mFovMin;
        mFovMax = other.mFovMax;
        mZoom = other.mZoom;
        // A null rotation stays null in the copy.
        mDefaultViewRotation = other.mDefaultViewRotation != null ? new QuatF(other.mDefaultViewRotation) : null;
        mBarrelLensCenterOffsetX = other.mBarrelLensCenterOffsetX;
        mBarrelLensCenterOffsetY = other.mBarrelLensCenterOffsetY;
        mBarrelDistortionCoeffA = other.mBarrelDistortionCoeffA;
        mBarrelDistortionCoeffB = other.mBarrelDistortionCoeffB;
        mBarrelDistortionCoeffC = other.mBarrelDistortionCoeffC;
        mBarrelDistortionCoeffD = other.mBarrelDistortionCoeffD;
        mBarrelFillScale = other.mBarrelFillScale;
    }

    //---------------------------------------------
    // Sphere mesh
    //---------------------------------------------
    public void setSphereMeshDensity(int cols, int rows) {
        // Stored as given, without validation. Mesh parts already added are not adjusted to the
        // new density.
        mSphereMeshCols = cols;
        mSphereMeshRows = rows;
    }

    public int getSphereMeshCols() {
        return mSphereMeshCols;
    }

    public int getSphereMeshRows() {
        return mSphereMeshRows;
    }

    public void setSphereMeshHorizontalLimits(float left, float right) {
        // Changes the rectangle in place, so a RectF obtained earlier from getSphereLimits also
        // sees the change.
        mSphereLimits.left = left;
        mSphereLimits.right = right;
    }

    public void setSphereMeshVerticalLimits(float top, float bottom) {
        mSphereLimits.top = top;
        mSphereLimits.bottom = bottom;
    }

    public RectF getSphereLimits() {
        // Returns the live rectangle, not a copy, so editing it changes this configuration.
        return mSphereLimits;
    }

    /**
     * Removes all mesh parts, so that one part covers the whole mesh and texture again.
     */
    public void resetSphereMeshParts() {
        // Both lists are cleared together to keep their entries paired.
        mSphereMeshParts.clear();
        mSphereMeshTextures.clear();
    }

    /**
     * Adds a mesh part: the mesh cells x, y, width, height, mapped to the texture area
     * from (u0, v0) to (u1, v1).
     */
    public void addSphereMeshPart(int x, int y, int width, int height, float u0, float v0, float u1, float v1) {
        // Rect fields are used as plain slots, so right and top hold a width and a height, not
        // edge coordinates. Example: (4, 2, 8, 6) gives left 4, bottom 2, right 8, top 6.
        Rect part = new Rect();
        part.left = x;
        part.bottom = y;
        part.right = width;
        part.top = height;
        RectF texture = new RectF();
        texture.left = u0;
        texture.bottom = v0;
        texture.right = u1;
        texture.top = v1;
        mSphereMeshParts.add(part);
        mSphereMeshTextures.add(texture);
    }

    /**
     * Mesh parts; with none added, one part that covers the whole mesh.
     */
    public List<Rect> getSphereMeshParts() {
        // With no parts, each call builds a new list holding one part from (0, 0) with width cols
        // and height rows; for the default mesh that is right 64 and top 64. Otherwise the live
        // list is returned.
        if (mSphereMeshParts.isEmpty()) {
            List<Rect> whole = new ArrayList<Rect>();
            Rect part = new Rect();
            part.right = mSphereMeshCols;
            part.top = mSphereMeshRows;
            whole.add(part);
            return whole;
        }
        return mSphereMeshParts;
    }

    /**
     * Texture areas of the mesh parts; with no part added, the whole texture.
     */
    public List<RectF> getSphereMeshTextures() {
        // Matches the fallback above: a fresh list with one texture area from u0, v0 = 0 to u1, v1
        // = 1.
        if (mSphereMeshTextures.isEmpty()) {
            List<RectF> whole = new ArrayList<RectF>();
            RectF texture = new RectF();
            texture.right = 1.0f;
            texture.top = 1.0f;
            whole.add(texture);
            return whole;
        }
        return mSphereMeshTextures;
    }

    //---------------------------------------------
    // Viewable scene limits
    //---------------------------------------------
    public RectF getViewableSceneLimits() {
        // Returns the live rectangle, so its values change only through this reference.
        return mViewableSceneLimits;
    }

    public boolean isViewableLimitEnabledTop() {
        return mViewableLimitEnabledTop;
    }

    public boolean isViewableLimitEnabledBottom() {
        return mViewableLimitEnabledBottom;
    }

    public boolean isViewableLimitEnabledHorizontal() {
        return mViewableLimitEnabledHorizontal;
    }

    //---------------------------------------------
    // Viewport
    //---------------------------------------------
    public Layout getSourceLayout() {
        return mSourceLayout;
    }

    /**
     * Stores the value as given, UNKNOWN or null included; the other viewport setters do the same.
     */
    public void setSourceLayout(Layout layout) {
        mSourceLayout = layout;
    }

    public Layout getTargetLayout() {
        return mTargetLayout;
    }

    public void setTargetLayout(Layout layout) {
        mTargetLayout = layout;
    }

    public Mapping getMapping() {
        return mMapping;
    }

    public void setMapping(Mapping mapping) {
        mMapping = mapping;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public void setProjection(Projection projection) {
        mProjection = projection;
    }

    public ImageFX getImageFX() {
        return mImageFX;
    }

    public void setImageFX(ImageFX imageFX) {
        mImageFX = imageFX;
    }

    /**
     * Sets the field of view and its limits, in degrees.
     */
    public void setFov(float fov, float min, float max) {
        // There is no check that min <= fov <= max, so the caller must keep the three values in
        // order.
        mFov = fov;
        mFovMin = min;
        mFovMax = max;
    }

    public float getFov() {
        return mFov;
    }

    public float getFovMin() {
        return mFovMin;
    }

    public float getFovMax() {
        return mFovMax;
    }

    public void setZoom(float zoom) {
        // Stored with no range check; the default is 1.
        mZoom = zoom;
    }

    public float getZoom() {
        return mZoom;
    }

    public void setDefaultViewRotation(QuatF rotation) {
        // Stores the caller's quaternion itself, so changing it later changes this configuration;
        // only set copies it.
        mDefaultViewRotation = rotation;
    }

    public QuatF getDefaultViewRotation() {
        return mDefaultViewRotation;
    }

    //---------------------------------------------
    // Barrel distortion
    //---------------------------------------------
    public void setBarrelLensCenterOffset(float x, float y) {
        // This one offset pair also feeds the per-eye image offsets below.
        mBarrelLensCenterOffsetX = x;
        mBarrelLensCenterOffsetY = y;
    }

    public float getBarrelLensCenterOffsetX() {
        return mBarrelLensCenterOffsetX;
    }

    public float getBarrelLensCenterOffsetY() {
        return mBarrelLensCenterOffsetY;
    }

    /** The left eye's image is offset by the lens center offset. */
    public float getBarrelLeftImageOffsetX() {
        // The left eye's offsets equal the lens center offset itself.
        return mBarrelLensCenterOffsetX;
    }

    public float getBarrelLeftImageOffsetY() {
        return mBarrelLensCenterOffsetY;
    }

    /** The right eye's image is offset by the mirrored lens center offset. */
    public float getBarrelRightImageOffsetX() {
        // Example: a lens center offset x of 0.05 gives the left eye 0.05 and the right eye -0.05.
        return -mBarrelLensCenterOffsetX;
    }

    public void setBarrelDistortionCoeffs(float a, float b, float c, float d) {
        // All four coefficients are replaced together; the defaults are A = 1 and B, C, D = 0.
        mBarrelDistortionCoeffA = a;
        mBarrelDistortionCoeffB = b;
        mBarrelDistortionCoeffC = c;
        mBarrelDistortionCoeffD = d;
    }

    public float getBarrelDistortionCoeffA() {
        return mBarrelDistortionCoeffA;
    }

    public float getBarrelDistortionCoeffB() {
        return mBarrelDistortionCoeffB;
    }

    public float getBarrelDistortionCoeffC() {
        return mBarrelDistortionCoeffC;
    }

    public float getBarrelDistortionCoeffD() {
        return mBarrelDistortionCoeffD;
    }

    public void setBarrelFillScale(float scale) {
        // Stored with no range check; the default is 1.
        mBarrelFillScale = scale;
    }

    public float getBarrelFillScale() {
        return mBarrelFillScale;
    }
}
