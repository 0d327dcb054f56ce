/*
 * Holds a quaternion as four public doubles (w, x, y, z) and does rotation math on it: conversion
 * from a row-major 3x3 rotation matrix, products, inverse, spherical interpolation, extraction of
 * rotation-matrix rows and columns, and space-separated text I/O. Methods named set… or
 * setMultiply… overwrite this instance and return it for chaining, while inverse, conjugate,
 * multiply(q), combineLinear and slerp allocate a new result. Most formulas assume unit length;
 * normalize only rescales when the squared length drifts past a tolerance.
 */
package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * Quaternion class.
 */
public class QuatD {
    private static final String TAG = "Quaternion";

    public double   w;
    public double   x;
    public double   y;
    public double   z;

    /**
     * Holds (1, 0, 0, 0), the identity rotation; its fields are public, so any write through this
     * shared instance changes it for every user.
     */
    public final static QuatD ZERO = new QuatD(1.0, 0.0, 0.0, 0.0);

    /**
     * Null or empty data returns dest unchanged, possibly null; otherwise dest is parsed in place,
     * or a new instance is built when dest is null.
     */
    public static QuatD create(String data, QuatD dest) {
        if (data != null && data.length() > 0) {
            if (dest != null) {
                dest.parseString(data);
            } else {
                dest = new QuatD(data);
            }
        }
        return dest;
    }

    public QuatD() {
        w = 1.0;
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }

    public QuatD(QuatF ot) {
        w = ot.w;
        x = ot.x;
        y = ot.y;
        z = ot.z;
    }

    public QuatD(QuatD ot) {
        w = ot.w;
        x = ot.x;
        y = ot.y;
        z = ot.z;
    }

    public QuatD(Matrix33f matrix) {
        set(matrix);
    }

    public QuatD(double nw, double nx, double ny, double nz) {
        w = nw;
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Reads elements 0 to 3 in w, x, y, z order; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public QuatD(float[] array) {
        w = array[0];
        x = array[1];
        y = array[2];
        z = array[3];
    }

    public QuatD(double[] array) {
        w = array[0];
        x = array[1];
        y = array[2];
        z = array[3];
    }

    /**
     * Fields start at Java's default 0.0, not the identity, so unparseable text leaves an all-zero
     * quaternion.
     */
    public QuatD(String serialform) {
        parseString(serialform);
    }

    public void set(QuatD ot) {
        w = ot.w;
        x = ot.x;
        y = ot.y;
        z = ot.z;
    }

    public void set(double nw, double nx, double ny, double nz) {
        w = nw;
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Sets this quaternion from a row-major 3x3 rotation matrix.
     * 
     * @param rotation
     *            Rotation matrix
     */
    public void set(Matrix33f rotation) {
        float[] array = rotation.array;

        // Takes the trace from diagonal indices 0, 4 and 8; index r*3+c addresses row r, column c.
        // For the identity matrix T = 3, S = 2, W = 1, the scale becomes 0.25 and x, y, z come out
        // 0.
        double T = array[0] + array[4] + array[8];

        if ( T > 0.00000001 ) {
            double S = Math.sqrt(1.0 + T);
            double W = (S / 2.0);
            S = 0.5 / S;
            w = W;
            x = (array[7] - array[5]) * S;
            y = (array[2] - array[6]) * S;
            z = (array[3] - array[1]) * S;
        }
        else {
            // With a trace near or below zero, the branch divides by the largest diagonal term so
            // S stays well away from zero.
            if ((array[0] > array[4]) && (array[0] > array[8])) {
                double S = Math.sqrt(1.0f + array[0] - array[4] - array[8]);
                double X = (S / 2.0);
                S = 0.5 / S;
                w = (array[7] - array[5]) * S;
                x = X;
                y = (array[1] + array[3]) * S;
                z = (array[6] + array[2]) * S;
            }
            else if ( array[4] > array[8]) {
                double S = Math.sqrt(1.0f - array[0] + array[4] - array[8]);
                double Y = (S / 2.0);
                S = 0.5 / S;
                w = (array[2] - array[6]) * S;
                x = (array[1] + array[3]) * S;
                y = Y;
                z = (array[5] + array[7]) * S;
            }
            else {
                double S = Math.sqrt(1.0f - array[0] - array[4] + array[8]);
                double Z = (S / 2.0);
                S = 0.5 / S;
                w = (array[3] - array[1]) * S;
                x = (array[2] + array[6]) * S;
                y = (array[5] + array[7]) * S;
                z = Z;
            }
        }

        // Rounding in float matrix entries can leave the length slightly off; normalize corrects
        // it only past its tolerance.
        normalize();
    }

    public QuatD setInverse() {
        // Scales the conjugate by 1/|q|, not 1/|q|², so it matches the true inverse only for unit
        // input; a zero quaternion gives infinite or NaN components.
        double leninv = 1.0 / Math.sqrt(w * w + x * x + y * y + z * z);

        w = w * leninv;
        x = -x * leninv;
        y = -y * leninv;
        z = -z * leninv;
        
        return this;
    }

    /**
     * Set product of two quaternions. Result = left * right
     */
    public QuatD setMultiply(final QuatD left, final QuatD right) {
        // Temporaries keep the inputs unchanged until all four terms are computed, so this may
        // also be passed as left or right.
        double neww = (left.w * right.w - left.x * right.x - left.y * right.y - left.z * right.z);
        double newx = (left.w * right.x + left.x * right.w + left.y * right.z - left.z * right.y);
        double newy = (left.w * right.y - left.x * right.z + left.y * right.w + left.z * right.x);
        double newz = (left.w * right.z + left.x * right.y - left.y * right.x + left.z * right.w);

        w = neww;
        x = newx;
        y = newy;
        z = newz;
        
        return this;
    }

    public QuatD setMultiplyR(final QuatD q) {
        // Computes this = this * q; z needs no copy because it is overwritten last, after every
        // term reading it.
        double wold = w;
        double xold = x;
        double yold = y;

        w = (q.w * wold - q.x * xold - q.y * yold - z * q.z);
        x = (q.x * wold + q.w * xold + q.z * yold - z * q.y);
        y = (q.y * wold - q.z * xold + q.w * yold + z * q.x);
        z = (q.z * wold + q.y * xold - q.x * yold + z * q.w);

        return this;
    }

    /**
     * Computes this = q * this, with the same copy order as setMultiplyR.
     */
    public QuatD setMultiplyL(final QuatD q) {
        double wold = w;
        double xold = x;
        double yold = y;

        w = (q.w * wold - q.x * xold - q.y * yold - q.z * z);
        x = (q.w * xold + q.x * wold + q.y * z - q.z * y);
        y = (q.w * yold - q.x * z + q.y * wold + q.z * xold);
        z = (q.w * z + q.x * yold - q.y * xold + q.z * wold);
        
        return this;
    }

    /**
     * Adds q * (0, v) to this, treating v as a pure quaternion with zero scalar part.
     */
    public QuatD setAddProduct(final QuatD q, final Vec3F v) {
        double rw = q.w;
        double rx = q.x;
        double ry = q.y;

        w += (- rx * v.x - v.y * ry - q.z * v.z);
        x += (v.x * rw + v.z * ry - q.z * v.y);
        y += (v.y * rw - v.z * rx + q.z * v.x);
        z += (v.z * rw + v.y * rx - v.x * ry);

        return this;
    }

    /**
     * Adds (0, v) * q to this; the sign pattern differs from the (q, v) overload because
     * quaternion products do not commute.
     */
    public QuatD setAddProduct(final Vec3F v, final QuatD q) {
        double rw = q.w;
        double rx = q.x;
        double ry = q.y;

        w += (- v.x * rx - v.y * ry - v.z * q.z);
        x += (v.x * rw + v.y * q.z - v.z * ry);
        y += (-v.x * q.z + v.y * rw + v.z * rx);
        z += (v.x * ry - v.y * rx + v.z * rw);

        return this;
    }

    public QuatD setAddProduct(final QuatD q, final Vec3D v) {
        double rw = q.w;
        double rx = q.x;
        double ry = q.y;

        w += (- rx * v.x - v.y * ry - q.z * v.z);
        x += (v.x * rw + v.z * ry - q.z * v.y);
        y += (v.y * rw - v.z * rx + q.z * v.x);
        z += (v.z * rw + v.y * rx - v.x * ry);

        return this;
    }

    public QuatD setAddProduct(final Vec3D v, final QuatD q) {
        double rw = q.w;
        double rx = q.x;
        double ry = q.y;

        w += (- v.x * rx - v.y * ry - v.z * q.z);
        x += (v.x * rw + v.y * q.z - v.z * ry);
        y += (-v.x * q.z + v.y * rw + v.z * rx);
        z += (v.x * ry - v.y * rx + v.z * rw);

        return this;
    }

    /**
     * V-suffixed getters return columns of the rotation matrix of a unit quaternion: first, second
     * and third for 1, 2, 3. For the identity, V1 is (1, 0, 0).
     */
    public Vec3F getAxisV1F() {
        return new Vec3F(
                (float)(1.0 - 2.0 * (y*y + z*z )),
                (float)(2.0 * (x*y + w*z)),
                (float)(2.0 * (x*z - w*y)));
    }

    public Vec3D getAxisV1D() {
        return new Vec3D(
                1.0 - 2.0 * (y*y + z*z ),
                2.0 * (x*y + w*z),
                2.0 * (x*z - w*y));
    }

    public Vec3F getAxisV2F() {
        return new Vec3F(
                (float)(2.0 * (x*y - w*z)),
                (float)(1.0 - 2.0 * (x*x + z*z )),
                (float)(2.0 * (y*z + w*x)));
    }

    public Vec3D getAxisV2D() {
        return new Vec3D(
                2.0 * (x*y - w*z),
                1.0 - 2.0 * (x*x + z*z ),
                2.0 * (y*z + w*x));
    }

    public Vec3F getAxisV3F() {
        return new Vec3F(
                (float)(2.0 * (x*z + w*y)),
                (float)(2.0 * (y*z - w*x)),
                (float)(1.0 - 2.0 * (x*x + y*y)));
    }

    public Vec3D getAxisV3D() {
        return new Vec3D(2.0 * (x*z + w*y), 2.0 * (y*z - w*x), 1.0 - 2.0 * (x*x + y*y));
    }

    /**
     * H-suffixed getters return the matching rows of the same matrix, i.e. the columns of its
     * transpose.
     */
    public Vec3F getAxisH1F() {
        return new Vec3F(
                (float)(1.0 - 2.0 * (y*y + z*z )),
                (float)(2.0 * (x*y - w*z)),
                (float)(2.0 * (x*z + w*y)));
    }

    public Vec3D getAxisH1D() {
        return new Vec3D(
                1.0 - 2.0 * (y*y + z*z ),
                2.0 * (x*y - w*z),
                2.0 * (x*z + w*y));
    }

    public Vec3F getAxisH2F() {
        return new Vec3F(
                (float)(2.0 * (x*y + w*z)),
                (float)(1.0 - 2.0 * (x*x + z*z )),
                (float)(2.0 * (y*z - w*x)));
    }

    public Vec3D getAxisH2D() {
        return new Vec3D(
                2.0 * (x*y + w*z),
                1.0 - 2.0 * (x*x + z*z ),
                2.0 * (y*z - w*x));
    }

    public Vec3F getAxisH3F() {
        return new Vec3F(
                (float)(2.0 * (x*z - w*y)),
                (float)(2.0 * (y*z + w*x)),
                (float)(1.0 - 2.0 * (x*x + y*y)));
    }

    public Vec3D getAxisH3D() {
        return new Vec3D(2.0 * (x*z - w*y), 2.0 * (y*z + w*x), 1.0 - 2.0 * (x*x + y*y));
    }

    public QuatD inverse() {
        double leninv = 1.0 / Math.sqrt(this.w * this.w + this.x * this.x +
                this.y * this.y + this.z * this.z);

        final QuatD result = new QuatD(this.w * leninv, -this.x * leninv, -this.y *
                leninv, -this.z * leninv);
        return result;
    }

    public double dot(QuatD ot) {
        return w * ot.w + x * ot.x + y * ot.y + z * ot.z;
    }

    /**
     * Difference from this to ot, which is this.inverse() * ot.
     * Returns null if ot is null.
     */
    public QuatD diff(QuatD ot) {
        // Computes inverse(this) * ot: setMultiplyR multiplies ot onto the right of the new
        // inverse.
        QuatD diff = null;
        if ( ot == null ) {
            diff = null;
        }
        else {
            diff = this.inverse();
            diff.setMultiplyR(ot);
        }
        return diff;
    }

    /**
     * Spherical linear interpolation with another quaternion.
     *
     * @param   dest    Destination quaternion
     * @param   percent Progress from this to dest [0.0, 1.0]
     * @return  Interpolated Quaternion
     */
    public QuatD slerp(QuatD dest, float percent) {
        // Both inputs should be unit length; a dot product beyond ±1 makes acos return NaN.
        double angle = dot(dest); // cosine of angle between
        double infangle = Math.acos(Math.abs(angle));
        double infSin = Math.sin(infangle); // for optimization
        return slerp(dest, percent, infangle, angle, infSin);
    }

    /**
     * @param   dest        Destination quaternion
     * @param   percent     Progress from this to dest [0.0, 1.0]
     * @param   infangle    acos(abs(this dot dest))
     * @param   angle       this dot dest
     * @param   s           sin(infangle)
     * @return  Interpolated quaternion
     */
    public QuatD slerp(QuatD dest, float percent, double infangle, double angle,
            double s) {
        // Nearly the same rotation: the sine is zero, interpolate linearly
        double p0 = ( s > 1e-6 ) ? Math.sin((1.0f - percent) * infangle) / s : 1.0f - percent;
        // Example: dot 0 gives infangle π/2 and s = 1, so at percent 0.5 both weights are sin(π/4)
        // ≈ 0.707.
        double p1 = ( s > 1e-6 ) ? Math.sin(percent * infangle) / s : percent;

        // A negative dot means dest lies in the opposite hemisphere; negating p0 makes the blend
        // follow the shorter arc. The result is not renormalized.
        if ( angle < 0.0f ) {
            p0 = -p0;
        }

        return combineLinear(dest, p0, p1);
    }

    /**
     * Returns a*this + b*dest component by component as a new instance.
     */
    public QuatD combineLinear(QuatD dest, double a, double b) {
        QuatD result = new QuatD(w * a + dest.w * b, x * a + dest.x * b, y * a + dest.y *
                b, z * a + dest.z * b);
        return result;
    }

    public QuatD conjugate() {
        return new QuatD(w, -x, -y, -z);
    }

    public QuatD multiply(final QuatD q) {
        QuatD result = new QuatD(
        // New value for w
                (w * q.w - x * q.x - y * q.y - z * q.z),
                // New value for x
                (w * q.x + x * q.w + y * q.z - z * q.y),
                // New value for y
                (w * q.y - x * q.z + y * q.w + z * q.x),
                // New value for z
                (w * q.z + x * q.y - y * q.x + z * q.w));
        return result;
    }

    /**
     * Quaternion multiplication into d; a new quaternion is created if d is null.
     */
    public QuatD multiply(final QuatD q, QuatD d) {

        // A null d is replaced by a new instance, so callers must use the returned reference.
        if ( d == null ) {
            d = new QuatD();

        }

        double nw = (w * q.w - x * q.x - y * q.y - z * q.z);
        double nx = (w * q.x + x * q.w + y * q.z - z * q.y);
        double ny = (w * q.y - x * q.z + y * q.w + z * q.x);

        // nw, nx and ny are computed before any write, so d may be the same object as this or q.
        d.z = (w * q.z + x * q.y - y * q.x + z * q.w);
        d.w = nw;
        d.x = nx;
        d.y = ny;
        
        return d;
    }

    public QuatD normalize() {
        double lensqr = w * w + x * x + y * y + z * z;
        // The tolerance applies to the squared length: 1.004 is left as is, while 4.0 gives factor
        // 0.5. A zero quaternion gives an infinite factor and NaN components.
        if (Math.abs(lensqr - 1.0) > 0.005d) {
            double factor = 1.0 / Math.sqrt(lensqr);
            w = w * factor;
            x = x * factor;
            y = y * factor;
            z = z * factor;
        }
        return this;
    }

    @Override
    public String toString() {
        // "%2f" sets width 2 with the default six decimals, so 1.0 prints as "1.000000".
        return String.format(Locale.US,"%2f %2f %2f %2f", w, x, y, z);
    }

    public String toString(int decimals) {
        // The inner format builds a pattern such as "%2.3f %2.3f %2.3f %2.3f" for decimals 3; the
        // outer format then prints 1.0 as "1.000".
        return String.format(Locale.US,
                String.format(Locale.US,"%%2.%df %%2.%df %%2.%df %%2.%df",
                        decimals, decimals, decimals, decimals),
                w, x, y, z );
    }

    public void parseString(String data) {
        if (data.length()>0) {
            // Splitting on a single space means repeated spaces yield empty tokens, which fail to
            // parse; tokens past the fourth are ignored, and fewer than four leave the fields
            // unchanged.
            String[] tokens = data.split(" ");

            if(tokens.length >= 4) {
                try {
                    // Parse all before setting any
                    double w = Double.parseDouble(tokens[0]);
                    double x = Double.parseDouble(tokens[1]);
                    double y = Double.parseDouble(tokens[2]);
                    double z = Double.parseDouble(tokens[3]);
                    this.w = w;
                    this.x = x;
                    this.y = y;
                    this.z = z;
                }
                catch (NumberFormatException e) {
                    // A parse failure is only logged and every field keeps its previous value.
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

}
