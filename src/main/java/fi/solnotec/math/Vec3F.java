package fi.solnotec.math;

/**
 * 3D vector class, single precision.
 */
public class Vec3F {

    public final static Vec3F AXIS_BACK = new Vec3F(0.0f, 0.0f, 1.0f);

    public float    x;
    public float    y;
    public float    z;

    public Vec3F(float nx, float ny, float nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Rotates this vector with a quaternion: q * v * conjugate(q).
     * @return the rotated vector as a new vector
     */
    public Vec3F rotate(QuatF q) {
        QuatF p = q.multiply(new QuatF(0.0f, x, y, z)).multiply(q.conjugate());
        return new Vec3F(p.x, p.y, p.z);
    }

    /**
     * Yaw angle of this vector around the Y axis, from the Z axis, in radians [-pi, pi].
     */
    public float getYaw() {
        return (float) Math.atan2(x, z);
    }

    /**
     * Pitch angle of this vector from the XZ plane, in radians [-pi/2, pi/2].
     */
    public float getPitch() {
        float len = length();
        return len > 0.0f ? (float) Math.asin(Math.max(-1.0f, Math.min(1.0f, y / len))) : 0.0f;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scales this vector to unit length.
     */
    public Vec3F setUnit() {
        float len = length();
        if (len > 0.0f) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }

    /**
     * Sets this vector to the product of a row-major matrix and a vector (which may be this).
     */
    public Vec3F setMultiply(Matrix33f m, Vec3F v) {
        float[] a = m.array;
        float nx = a[0] * v.x + a[1] * v.y + a[2] * v.z;
        float ny = a[3] * v.x + a[4] * v.y + a[5] * v.z;
        float nz = a[6] * v.x + a[7] * v.y + a[8] * v.z;
        x = nx;
        y = ny;
        z = nz;
        return this;
    }
}
