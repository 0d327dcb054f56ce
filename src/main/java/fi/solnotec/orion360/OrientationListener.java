package fi.solnotec.orion360;

/**
 * Receives yaw values as floats from whichever code reports orientation changes.
 */
interface OrientationListener 
{
    void orientationYaw(final float yaw);
}
