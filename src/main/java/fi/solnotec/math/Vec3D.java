package fi.solnotec.math;

/**
 * 3D vector class, double precision.
 */
public class Vec3D {

    public double   x;
    public double   y;
    public double   z;

    public Vec3D(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
    }
}
