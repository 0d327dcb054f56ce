/*
 * Checks QuatF, QuatD, Matrix33f and Vec3F against each other: a quaternion survives a trip
 * through a rotation matrix, matrix and quaternion rotate a vector alike, slerp between equal
 * rotations returns that rotation, and a bad number in parseString leaves the quaternion
 * unchanged.
 */
package fi.solnotec.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuatDTest {

  private static final double EPS = 1e-5;

  @Test
  public void matrixOfAQuaternionGivesTheQuaternionBack() {
    // Three rotations about different axes are combined so that every component of the quaternion
    // is nonzero.
    QuatF q = QuatF.fromRotationAxisZ(0.3f).multiply(QuatF.fromRotationAxisX(-1.1f).multiply(QuatF.fromRotationAxisY(2.5f)));
    q.normalize();
    QuatD back = new QuatD(Matrix33f.fromQuaternion(q));
    // q and -q stand for the same rotation, so the sign of the dot product flips the result to q's
    // side before the components are compared.
    double sign = Math.signum(back.w * q.w + back.x * q.x + back.y * q.y + back.z * q.z);
    assertEquals(q.w, sign * back.w, EPS);
    assertEquals(q.x, sign * back.x, EPS);
    assertEquals(q.y, sign * back.y, EPS);
    assertEquals(q.z, sign * back.z, EPS);
  }

  @Test
  public void matrixAndQuaternionRotateAVectorAlike() {
    QuatF q = QuatF.fromRotationAxisY((float) (Math.PI / 2));
    Vec3F byQuat = Vec3F.AXIS_BACK.rotate(q);
    Vec3F byMatrix = new Vec3F(0.0f, 0.0f, 1.0f);
    // The same vector is both input and output, so the multiply must give the right result when
    // written in place.
    byMatrix.setMultiply(Matrix33f.fromQuaternion(q), byMatrix);
    // A quarter turn about Y takes the back axis to +X
    assertEquals(1.0f, byQuat.x, EPS);
    assertEquals(0.0f, byQuat.z, EPS);
    assertEquals(byQuat.x, byMatrix.x, EPS);
    assertEquals(byQuat.y, byMatrix.y, EPS);
    assertEquals(byQuat.z, byMatrix.z, EPS);
    assertEquals(Math.PI / 2, byQuat.getYaw(), EPS);
    // With y equal to z, the vector (0, 1, 1) rises at 45 degrees, which is a pitch of pi/4.
    assertEquals(Math.PI / 4, new Vec3F(0.0f, 1.0f, 1.0f).getPitch(), EPS);
  }

  @Test
  public void slerpBetweenTheSameRotationIsThatRotation() {
    QuatD q = new QuatD(0.8, 0.0, 0.6, 0.0);
    // The angle between the two rotations is zero, and halfway must still give 0.8, 0, 0.6, 0.
    QuatD half = q.slerp(new QuatD(0.8, 0.0, 0.6, 0.0), 0.5f);
    assertEquals(0.8, half.w, EPS);
    assertEquals(0.0, half.x, EPS);
    assertEquals(0.6, half.y, EPS);
    assertEquals(0.0, half.z, EPS);
  }

  @Test
  public void aStringWithABadNumberLeavesTheQuaternionAsItWas() {
    QuatD q = new QuatD(1.0, 0.0, 0.0, 0.0);
    // The third token is not a number, and the fields checked keep their old values, so the
    // quaternion is not left partly parsed.
    q.parseString("0.5 0.5 x 0.5");
    assertEquals(1.0, q.w, 0.0);
    assertEquals(0.0, q.x, 0.0);
  }
}
