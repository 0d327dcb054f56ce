package fi.solnotec.math;

/**
 * 3x3 matrix, single precision, stored row-major.
 */
public class Matrix33f {

    public float[]  array = new float[9];

    /**
     * Creates the rotation matrix of a unit quaternion (the inverse of QuatD.set(Matrix33f)).
     */
    public static Matrix33f fromQuaternion(QuatF q) {
        Matrix33f m = new Matrix33f();
        float[] a = m.array;
        a[0] = 1.0f - 2.0f * (q.y * q.y + q.z * q.z);
        a[1] = 2.0f * (q.x * q.y - q.w * q.z);
        a[2] = 2.0f * (q.x * q.z + q.w * q.y);
        a[3] = 2.0f * (q.x * q.y + q.w * q.z);
        a[4] = 1.0f - 2.0f * (q.x * q.x + q.z * q.z);
        a[5] = 2.0f * (q.y * q.z - q.w * q.x);
        a[6] = 2.0f * (q.x * q.z - q.w * q.y);
        a[7] = 2.0f * (q.y * q.z + q.w * q.x);
        a[8] = 1.0f - 2.0f * (q.x * q.x + q.y * q.y);
        return m;
    }
}
