/*
 * Holds a quaternion as w, x, y, z and offers axis rotations, the conjugate, the product and
 * normalization. conjugate and multiply return new objects, while set and normalize change this
 * one.
 */
package fi.solnotec.math;

import java.util.Locale;

/**
 * Quaternion class, single precision.
 */
public class QuatF {

    public float    w;
    public float    x;
    public float    y;
    public float    z;

    /**
     * The identity quaternion, meaning no rotation.
     */
    public QuatF() {
        w = 1.0f;
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }

    public QuatF(QuatF ot) {
        w = ot.w;
        x = ot.x;
        y = ot.y;
        z = ot.z;
    }

    public QuatF(float nw, float nx, float ny, float nz) {
        w = nw;
        x = nx;
        y = ny;
        z = nz;
    }

    public void set(float nw, float nx, float ny, float nz) {
        w = nw;
        x = nx;
        y = ny;
        z = nz;
    }

    public static QuatF fromRotationAxisX(float radians) {
        // Uses the half angle: a rotation of pi around X gives w = cos(pi/2) = 0 and x = 1.
        return new QuatF((float) Math.cos(radians / 2.0), (float) Math.sin(radians / 2.0), 0.0f, 0.0f);
    }

    public static QuatF fromRotationAxisY(float radians) {
        return new QuatF((float) Math.cos(radians / 2.0), 0.0f, (float) Math.sin(radians / 2.0), 0.0f);
    }

    public static QuatF fromRotationAxisZ(float radians) {
        return new QuatF((float) Math.cos(radians / 2.0), 0.0f, 0.0f, (float) Math.sin(radians / 2.0));
    }

    public QuatF conjugate() {
        return new QuatF(w, -x, -y, -z);
    }

    public QuatF multiply(final QuatF q) {
        // Hamilton product this * q. Order matters, since q * this differs in general.
        return new QuatF(
                (w * q.w - x * q.x - y * q.y - z * q.z),
                (w * q.x + x * q.w + y * q.z - z * q.y),
                (w * q.y - x * q.z + y * q.w + z * q.x),
                (w * q.z + x * q.y - y * q.x + z * q.w));
    }

    public QuatF normalize() {
        float lensqr = w * w + x * x + y * y + z * z;
        // Rescales only when the squared length differs from 1 by more than 0.005. Example: (2, 0,
        // 0, 0) has squared length 4 and factor 0.5, so it becomes (1, 0, 0, 0).
        if (Math.abs(lensqr - 1.0f) > 0.005f) {
            float factor = (float) (1.0 / Math.sqrt(lensqr));
            w = w * factor;
            x = x * factor;
            y = y * factor;
            z = z * factor;
        }
        return this;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,"%2f %2f %2f %2f", w, x, y, z);
    }
}
