package wobs.scene3d.player;

/**
 * <p>A point in 3D. (Fixed-point version)</p>
 */
public class Point3D_fp {
  public int x, y, z;

  //the 12 triangles of a box, as corner indices and face normal
  public final static Polygon3D[] faces = new Polygon3D[12];
  static {
    faces[0]  = new Polygon3D( 0, 1, 3,  0, 0, 0x8000);
    faces[1]  = new Polygon3D( 0, 3, 2,  0, 0, 0x8000);
    faces[2]  = new Polygon3D( 1, 5, 7, -0x8000, 0, 0);
    faces[3]  = new Polygon3D( 1, 7, 3, -0x8000, 0, 0);
    faces[4]  = new Polygon3D( 2, 3, 7,  0, -0x8000, 0);
    faces[5]  = new Polygon3D( 2, 7, 6,  0, -0x8000, 0);
    faces[6]  = new Polygon3D( 4, 0, 2,  0x8000, 0, 0);
    faces[7]  = new Polygon3D( 4, 2, 6,  0x8000, 0, 0);
    faces[8]  = new Polygon3D( 4, 5, 1,  0, 0x8000, 0);
    faces[9]  = new Polygon3D( 4, 1, 0,  0, 0x8000, 0);
    faces[10] = new Polygon3D( 5, 4, 6,  0, 0, -0x8000);
    faces[11] = new Polygon3D( 5, 6, 7,  0, 0, -0x8000);
	}//static

  public String toString() {
    return xorString("") + x*(1.0F/(1<<15)) + xorString("") + y*(1.0F/(1<<15)) + xorString("") + z*(1.0F/(1<<15));
  }

  public void copyFrom(Point3D_fp p) {
    this.x = p.x;
    this.y = p.y;
    this.z = p.z;
  }//copyFrom( Point3D_fp )

  /**
   * <p>Perform 32-bit fixed-point multiplication. Operands and result are assumed
   * to be in signed 17.15 format.</p>
   */
  public static final int multiplyFixed(int op1, int op2) {
    return (((op1&0x7FFF)*(op2&0x7FFF))>>15) +
      (op1&0x7FFF)*(op2>>15) +
      (op1>>15)*op2;
  }//multiplyFixed(int, int)

  /**
   * <p>Perform 32-bit fixed-point multiplication. Operand1 is assumed
   * to be in signed 17.15 format, operand2 is signed 32 bit 
   * integer format. Result is assumed
   * to be signed 32 bits.</p>
   */
  public static final int multiplyLow(int op1, int op2) {
    return (((op1&0x7FFF)*op2)>>15) +
      (op1>>15)*op2;
  }//multiplyLow

  /**
   * <p>Perform 32-bit fixed-point multiplication. Operand1 is assumed
   * to be in signed 17.15 format, operand2 is signed 32 bit 
   * integer format. Result is assumed
   * to be signed 32 bits.</p>
   */
  public static final int multiplyHigh(int op1, int op2) {
    return (((op1&0x7FFF)*(op2>>16))>>15) +
      ((op1>>15)*(op2&0xFFFF)>>16) +
      (op1>>15)*(op2>>16);
  }//multiplyHigh

  /**
   * <p>Compute a fixed point reciprocal.</p>
   */
  public static final int reciprocal(int x) {
    int xAbs = (x>>31 ^ x) - (x>>31);
    if (xAbs < 0x8000) {
      int shift = 14 - Math3D.log2Table[xAbs];
      return (Math3D.reciprocalTable[xAbs<<1+shift]<<shift ^ x>>31) - (x>>31);
		} else {
      int shift = 1 + Math3D.log2Table[xAbs>>15];
		return (Math3D.reciprocalTable[(xAbs>>shift)+1]>>shift ^ x>>31) - (x>>31);
		}
	}

  /**
   * <p>Compute a fixed point division. Rounding errors are imminent.</p>
   */
  public static final int divide(int x, int y) {
    int xShift = Math3D.normalizeShift(Math3D.abs(x));
    int yShift = Math3D.normalizeShift(Math3D.abs(y));
    y = y<<yShift>>15; //convert operands to be signed 17.15
    x = x<<xShift;
    int quotient = x/y;
    if (yShift-xShift >= 0)
      quotient = quotient<<yShift-xShift;
    else
      quotient = quotient>>xShift-yShift;
    return quotient;
	}//divide( int, int )

  public static final int divideSigned(int x, int y) {
    //sign that the quotient will have
    int ySign = y>>31;
    int divSign = x>>31 ^ ySign;

    int xAbs = (x>>31 ^ x) - (x>>31);
    int yAbs = (y>>31 ^ y) - ySign;
    if (yAbs <= 0x8000) {
      int shift = 15 - Math3D.log2Table[yAbs];

      if (xAbs < 0x8000)
        return (((Math3D.reciprocalTable[yAbs]>>1)*xAbs>>(15-shift)) ^ divSign) - divSign;
      else
        return ((multiplyLow(xAbs>>1, Math3D.reciprocalTable[yAbs<<shift])<<shift) ^ divSign) - divSign;
      }
    else {
      int shift = Math3D.log2Table[yAbs>>15];
      return (multiplyLow(xAbs, Math3D.reciprocalTable[(yAbs>>shift)+1]>>1)>>shift ^ divSign) - divSign;
      }
    }//divideSigned


  /**
   * <p>Transform an input point by the given matrix, storing result in
   * the output point. The matrix is assumed to have 2 scaling factors at indices
   * 12, 13, and 14. If not, this operation will produce incorrect results. The matrix
   * is assumed to be signed 17.15.</p>
   */
  public static final void transform(int xIn, int yIn, int zIn, int[] t, Point3D_fp out) {
    out.x = (( multiplyLow(xIn, t[0]) + multiplyLow(yIn, t[1]) + multiplyLow(zIn, t[2]) ) << (t[12]>>8) >> (t[12]&0x000000FF)) + t[3];
    out.y = (( multiplyLow(xIn, t[4]) + multiplyLow(yIn, t[5]) + multiplyLow(zIn, t[6]) ) << (t[13]>>8) >> (t[13]&0x000000FF)) + t[7];
    out.z = (( multiplyLow(xIn, t[8]) + multiplyLow(yIn, t[9]) + multiplyLow(zIn,t[10]) ) << (t[14]>>8) >> (t[14]&0x000000FF)) + t[11];
	}//transform( int, int, int, int[], Point3D_fp )


  /**
   * <p>Get the ceiling of a fixed point number to the nearest unit.</p>
   */
  public static final int ceilToUnit(int x) {
    return (x+0x7FFF) & 0xFFFF8000;
	}

  /**
   * <p>Get the floor of a fixed point number to the nearest unit.</p>
   */
  public static final int floorToUnit(int x) {
    return x & 0xFFFF8000;
	}

  /**
   * <p>Raise a a fixed point number to an integer power by repeated squaring. </p>
   */
	public static final int power(int x, int p) {
    int a = (p&0x40)>0?x:1<<15;
    a = a*a >> 15;
    if ((p&0x20)>0) a = a*x >> 15;
    a = a*a >> 15;
    if ((p&0x10)>0) a = a*x >> 15;
    a = a*a >> 15;
    if ((p&0x8)>0) a = a*x >> 15;
    a = a*a >> 15;
    if ((p&0x4)>0) a = a*x >> 15;
    a = a*a >> 15;
    if ((p&0x2)>0) a = a*x >> 15;
    a = a*a >> 15;
    if ((p&0x1)>0) a = a*x >> 15;
    return a;
	}//power( int, int )


  public static float distanceSquared(Point3D_fp p, Point3D_fp q) {
    float dx = p.x - q.x;
    float dy = p.y - q.y;
    float dz = p.z - q.z;
    return dx*dx + dy*dy + dz*dz;
	}//distanceSquared(Point3D_fp, Point3D_fp)


	/**
	 * Compute the barycentric coordinates (u,v,w)
	 * for the point p with respect to the triangle (a,b,c).
	 *
	 * @param x the x coordinate of the point to test.
	 * @param y the y coordinate of the point to test.
	 * @param ax the x coordinate of the first triangle vertex.
	 * @param ay the y coordinate of the first triangle vertex.
	 * @param bx the x coordinate of the second triangle vertex.
	 * @param by the y coordinate of the second triangle vertex.
	 * @param cx the x coordinate of the third triangle vertex.
	 * @param cy the y coordinate of the third triangle vertex.
   * @param out the point which will hold the barycentric coordinates
	 * @return true if the point lies in the triangle.
	 */
  public static boolean barycentric(int x, int y,  int ax, int ay,
                                    int bx, int by,  int cx, int cy,
                                    Point3D_fp out)
		{
		int v0x = x - ax;
		int v0y = y - ay;
		int v1x = bx - ax;
		int v1y = by - ay;
		int v2x = cx - ax;
		int v2y = cy - ay;

		int xShift = 16-Vector3D_fp.magnitudeBits(v0x, v1x, v2x);
		int yShift = 16-Vector3D_fp.magnitudeBits(v0y, v1y, v2y);
		xShift = Math3D.nonNegative(xShift);
		yShift = Math3D.nonNegative(yShift);

		long denom = (v1y>>yShift)*(v2x>>xShift) - (v1x>>xShift)*(v2y>>yShift);
		long u = (v0y>>yShift)*(v2x>>xShift) - (v0x>>xShift)*(v2y>>yShift);
		long v = (v0y>>yShift)*(v1x>>xShift) - (v0x>>xShift)*(v1y>>yShift);
		
		if (denom != 0) {
			u = u*32768/denom;
			v = -v*32768/denom;
      out.x = (int)u;
      out.y = (int)v;
      out.z = 0;
			return (u >= 0) && (v >= 0) && (u+v <= 32768);
			}

		return false;
		}

	/**
	 * Test if an intersection point is in a polygon
	 * by computing the barycentric coordinates.
	 *
	 * @param faceNorm the face's normal vector, holding the intersection point.
	 * @param a the vertex coordinates.
	 * @param i offset of the first vertex in <i>a</i>.
	 * @param j offset of the second vertex in <i>a</i>.
	 * @param k offset of the third vertex in <i>a</i>.
   * @param out the point which will hold the barycentric coordinates
	 * @return true if the point lies in the triangle.
	 */
	public static boolean intersectTriangle(Vector3D_fp faceNorm, int[] a, int i, int j, int k, Point3D_fp out) {
    if (Math3D.abs(faceNorm.nx) >= Math3D.abs(faceNorm.ny) &&
        Math3D.abs(faceNorm.nx) >= Math3D.abs(faceNorm.nz))
			{
      return barycentric(faceNorm.y, faceNorm.z, a[i+1], a[i+2], a[j+1], a[j+2], a[k+1], a[k+2], out);
			}
    else if (Math3D.abs(faceNorm.ny) >= Math3D.abs(faceNorm.nz))
			{
      return barycentric(faceNorm.x, faceNorm.z, a[i], a[i+2], a[j], a[j+2], a[k], a[k+2], out);
			}
		else
			{
      return barycentric(faceNorm.x, faceNorm.y, a[i], a[i+1], a[j], a[j+1], a[k], a[k+1], out);
			}
		}

	/**
	 * Get the 8 corners of a box centered at <i>v</i>.
	 *
	 * @param v the center of the box.
	 * @param size dimensions of the box in fixed-point units.
	 * @param pts an existing array of fixed-point values on which to store the points.
   *    This can be null and an new array will be allocated if needed.
	 * @return an array holding the 8 corners as 24 coordinates.
	 */
	public static int[] boxCorners(int[] v, int[] size, int[] pts) {
		int i, j;
    if (pts == null || pts.length < 24)
      pts = new int[24];
    for (i = 0; i < 8; i++)
			for (j = 0; j < 3; j++)
        pts[3*i+j] = v[j] + (-(i>>j&1)|1)*size[j]/2;

		return pts;
		}

  /**
   * <p>Apply a 5-character XOR key to a string.<br>
   * Symmetric, so can be used to encode and decode.</p>
   */
  private static String xorString(String in) {
    char[] letters = in.toCharArray();
    char _K = 0x01; char _A = 0x55;
    char _E = 0x45; char _I = 0x14;
    char _c = 0x0D;

    int len = letters.length;
    for (int x=0; x<len; x++) {
      switch (x%5) {
        case 0:  letters[x] ^= _K; break;
        case 1:  letters[x] ^= _A; break;
        case 2:  letters[x] ^= _E; break;
        case 3:  letters[x] ^= _I; break;
        case 4:
        default: letters[x] ^= _c;
			}
    }
		return new String(letters);
	}
}//Point3D_fp
