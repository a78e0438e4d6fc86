package wobs.scene3d.player;

/**
 * <p>A 3D point (inherited) together with a direction vector.</p>
 */
public class Vector3D_fp extends Point3D_fp {

  public int nx, ny, nz;

  public String toString() {
    return super.toString() + xorString("") + nx*(1.0F/(1<<15)) + xorString("") + ny*(1.0F/(1<<15)) + xorString("") + nz*(1.0F/(1<<15));
  }

  /**
   * <p>Given a line segment starting from <i>from</i> to <i>to</i>
   * and a plane described by normal <i>plane</i>,
   * find the value to scale <i>plane</i> by in order to reach the intersection point.</p>
   *
   * <p>If there is no intersection with plane, this value will be magnitude 32768 (greater than 1 or less than -1).
   * If there is no intersection, it is still possible to compute the
   * intersection coordinates using the returned value.</p>
   *
   * @param from the beginning of the ray.
   * @param to the end of the ray.
   * @param plane the ending normal point of the plane
   * @param out point which will be stored with intersection coordinates of the ray with the plane.
   * @return the magnitudes of intersection. If the value is <0.0f or >1.0f then there is no actual intersection.
   */
  public static int intersectRay(Point3D_fp from, Point3D_fp to, Vector3D_fp plane, Point3D_fp out) {
    int t = -0x8000;

    int den =
      multiplyLow(to.x - from.x, plane.nx) +
      multiplyLow(to.y - from.y, plane.ny) +
      multiplyLow(to.z - from.z, plane.nz);

    if (Math3D.abs(den) > 0) {
      //the ray from p to q is not perpendicular to the plane normal
      int num =
        multiplyLow((plane.x - from.x), plane.nx) +
        multiplyLow((plane.y - from.y), plane.ny) +
        multiplyLow((plane.z - from.z), plane.nz);

      //fixed point division
      int denShift = Math3D.normalizeShift(Math3D.abs(den));
      int numShift = Math3D.normalizeShift(Math3D.abs(num));
      t = (((num << numShift) / ((den << Math3D.nonNegative(denShift-15)) >> Math3D.nonNegative(15-denShift))) << Math3D.nonNegative(denShift-numShift)) >> Math3D.nonNegative(numShift-denShift);

      //return the intersection point (p + t *(q - p))
      if (t > 0 && t < 0x8000) {
        out.x = from.x + multiplyLow(to.x - from.x, t);
        out.y = from.y + multiplyLow(to.y - from.y, t);
        out.z = from.z + multiplyLow(to.z - from.z, t);
			}
      return t;
    }//den is nonzero
    return t;
  }//intersectRay


  public static int intersectPlane(Vector3D_fp ray, Vector3D_fp plane, Point3D_fp out) {
    int t = -0x8000;

    /* work out the angle between ray and plane */
    int den = plane.nx*ray.nx + plane.ny*ray.ny + plane.nz*ray.nz;

    /* unless the ray is parallel to the plane */
    if(Math3D.abs(den) >= 0x8000) {
      int num =
        multiplyLow((plane.x - ray.x), plane.nx) +
        multiplyLow((plane.y - ray.y), plane.ny) +
        multiplyLow((plane.z - ray.z), plane.nz);

      //fixed point division
      int denShift = Math3D.abs(den);
      denShift = Math3D.normalizeShift(denShift);
      int numShift = Math3D.abs(num);
      numShift = Math3D.normalizeShift(numShift);
      t = ((
        (num << numShift) /    //quotient
        ((den << denShift) >> 15)  //divisor
                    << Math3D.nonNegative(denShift+15-numShift))
        >> Math3D.nonNegative(numShift-denShift-15));    //shift result

      /* find point on plane */
      out.x = ray.x + multiplyLow(t ,ray.nx);
      out.y = ray.y + multiplyLow(t, ray.ny);
      out.z = ray.z + multiplyLow(t, ray.nz);
		}
    return t;
	}//intersectPlane


  /**
   * <p>Transform an input vector by the given matrix, storing result in
   * the output vector. Assumes the matrix is normalized.
   * @param inVecIsNormalized true if the input vector is normalized.</p>
   */
  public static final void transformNormal(int xN, int yN, int zN, int[] t, boolean inVecIsNormalized, Vector3D_fp out) {
    if (inVecIsNormalized) {
      out.nx = (t[0] * xN + t[1] * yN + t[2] * zN) >> 15;
      out.ny = (t[4] * xN + t[5] * yN + t[6] * zN) >> 15;
      out.nz = (t[8] * xN + t[9] * yN +t[10] * zN) >> 15;
		}
    else {
      out.nx = t[0] * xN + t[1] * yN + t[2] * zN;
      out.ny = t[4] * xN + t[5] * yN + t[6] * zN;
      out.nz = t[8] * xN + t[9] * yN +t[10] * zN;

      int scl = magnitudeBits(out.nx, out.ny, out.nz); //find most significant bit of coords
      out.nx = (out.nx << scl) >> 16; //from 17.15 to 1.15
      out.ny = (out.ny << scl) >> 16;
      out.nz = (out.nz << scl) >> 16;
      scl = length(out.nx, out.ny, out.nz);
      out.nx = out.nx * scl >> 15;
      out.ny = out.ny * scl >> 15;
      out.nz = out.nz * scl >> 15;
		}

	}//transformNormal( int, int, int, int[], boolean, Vector3D_fp )

  /**
   * <p>Look up the factor that normalizes the vector (xf, yf, zf).</p>
   */
  public static int length(int xf, int yf, int zf) {
    int sum = xf*xf + yf*yf + zf*zf;
    return sum>>30 == 0 ? Math3D.lengthTable[sum>>14] : Math3D.lengthTable[sum>>>16]>>1;
   }


  /**
   * <p>Return the normalizing shift for the largest of the operands' magnitudes,
   * so that the operands can be left shifted by it.</p>
   */
	public static int magnitudeBits(int a, int b, int c) {
		return Math3D.normalizeShift( (a>>31 ^ a) | (b>>31 ^ b) | (c>>31 ^ c) );
	}


  /**
   * <p>Apply a 5-character XOR key to a string.<br>
   * Symmetric, so can be used to encode and decode.</p>
   */
  private static String xorString(String in) {
    char[] letters = in.toCharArray();
    char _r = 0x32;
    char _T = 0x3B;
    char _U = 0x24;
    char _D = 0x6E;
    char _I = 0x31;

    int len = letters.length;
    for (int x=0; x<len; x++) {
      switch (x%5) {
        case 0:  letters[x] ^= _r; break;
        case 1:  letters[x] ^= _T; break;
        case 2:  letters[x] ^= _U; break;
        case 3:  letters[x] ^= _D; break;
        case 4:
        default: letters[x] ^= _I;
			}
    }
		return new String(letters);
	}
}
