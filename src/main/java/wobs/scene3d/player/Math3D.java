package wobs.scene3d.player;

/** Matrix, fixed-point and packed-float helpers and lookup tables of the 3D scene. */
public class Math3D {

  /** <p>floor(log2(n)), -1 for 0.</p> */
  public final static byte[] log2Table = new byte[0x10000];

  /**
   * <p>2^31 / m, where m is n shifted left into [0x8000, 0x10000]: the reciprocal of
   * a normalized mantissa.</p>
   */
  public final static int[] reciprocalTable = new int[0x10001];

  /**
   * <p>2^23 / sqrt(i): the factor that normalizes a 1.15 vector of squared
   * length i<<14 to length 0x8000.</p>
   */
  public final static int[] lengthTable = new int[0x10000];

  /** <p>sqrt(i) * 512, i.e. sqrt(i / 0x10000) in signed 15.17.</p> */
  public final static int[] sqrtTable = new int[0x10000];

  static {
    log2Table[0] = -1;
    for (int n = 1; n < 0x10000; n++) {
      log2Table[n] = (byte)(31 - Integer.numberOfLeadingZeros(n));
      lengthTable[n] = (int)(0x800000 / Math.sqrt(n));
      sqrtTable[n] = (int)(Math.sqrt(n) * 512);
    }
    for (int n = 1; n <= 0x10000; n++)
      reciprocalTable[n] = (int)((1L<<31) / (n < 0x8000 ? n << (15 - log2Table[n]) : n));
  }//static


  /**
   * <p>Set the matrix to identity. Matrices are float[16], row-major and affine:
   * translation at 3, 7 and 11; the bottom row (12..15) stands for 0, 0, 0, 1 and is not read.</p>
   */
  public static void setIdentity(float[] m) {
    for (int i = 0; i < 16; i++)
      m[i] = i % 5 == 0 ? 1 : 0;
  }

  /**
   * <p>out = a * b. out may be the same array as a or b.</p>
   */
  public static void multiply(float[] a, float[] b, float[] out) {
    float[] r = new float[12];
    for (int i = 0; i < 12; i += 4)
      for (int j = 0; j < 4; j++)
        r[i+j] = a[i]*b[j] + a[i+1]*b[4+j] + a[i+2]*b[8+j] + (j == 3 ? a[i+3] : 0);
    System.arraycopy(r, 0, out, 0, 12);
    out[12] = out[13] = out[14] = 0;
    out[15] = 1;
  }

  /**
   * <p>Invert the matrix in place.</p>
   * @return m
   */
  public static float[] invert(float[] m) {
    float a = m[0], b = m[1], c = m[2];
    float d = m[4], e = m[5], f = m[6];
    float g = m[8], h = m[9], k = m[10];
    float x = m[3], y = m[7], z = m[11];
    float c0 = e*k - f*h, c1 = f*g - d*k, c2 = d*h - e*g;
    float s = 1 / (a*c0 + b*c1 + c*c2);
    m[0] = c0*s; m[1] = (c*h - b*k)*s; m[2] = (b*f - c*e)*s;
    m[4] = c1*s; m[5] = (a*k - c*g)*s; m[6] = (c*d - a*f)*s;
    m[8] = c2*s; m[9] = (b*g - a*h)*s; m[10] = (a*e - b*d)*s;
    m[3] = -(m[0]*x + m[1]*y + m[2]*z);
    m[7] = -(m[4]*x + m[5]*y + m[6]*z);
    m[11] = -(m[8]*x + m[9]*y + m[10]*z);
    m[12] = m[13] = m[14] = 0;
    m[15] = 1;
    return m;
  }

  /**
   * <p>Transpose the matrix in place, giving the column-major order that OpenGL reads.</p>
   * @return m
   */
  public static float[] transpose(float[] m) {
    float t;
    t = m[1]; m[1] = m[4]; m[4] = t;
    t = m[2]; m[2] = m[8]; m[8] = t;
    t = m[6]; m[6] = m[9]; m[9] = t;
    m[12] = m[3]; m[13] = m[7]; m[14] = m[11];
    m[3] = m[7] = m[11] = 0;
    m[15] = 1;
    return m;
  }

  /**
   * <p>Follow the matrix by a translation.</p>
   */
  public static void translate(float[] m, float x, float y, float z) {
    m[3] += x;
    m[7] += y;
    m[11] += z;
  }

  /**
   * <p>Follow the matrix by a scaling.</p>
   */
  public static void scaleMatrix(float[] m, float x, float y, float z) {
    for (int j = 0; j < 4; j++) {
      m[j] *= x;
      m[4+j] *= y;
      m[8+j] *= z;
    }
  }

  /**
   * <p>Follow the matrix by a rotation of <i>angle</i> radians about the unit axis
   * (ax, ay, az) through the point (cx, cy, cz).</p>
   */
  public static void rotate(float[] m, float cx, float cy, float cz,
                            float ax, float ay, float az, float angle) {
    float c = (float)Math.cos(angle), s = (float)Math.sin(angle), t = 1 - c;
    float r0 = t*ax*ax + c,    r1 = t*ax*ay - s*az, r2 = t*ax*az + s*ay;
    float r4 = t*ax*ay + s*az, r5 = t*ay*ay + c,    r6 = t*ay*az - s*ax;
    float r8 = t*ax*az - s*ay, r9 = t*ay*az + s*ax, r10 = t*az*az + c;
    translate(m, -cx, -cy, -cz);
    for (int j = 0; j < 4; j++) {
      float x = m[j], y = m[4+j], z = m[8+j];
      m[j] = r0*x + r1*y + r2*z;
      m[4+j] = r4*x + r5*y + r6*z;
      m[8+j] = r8*x + r9*y + r10*z;
    }
    translate(m, cx, cy, cz);
  }

  /**
   * <p>Transform (x, y, z) by the matrix, storing the result at m[12], m[13], m[14].</p>
   * @param point true for a point, false for a direction (no translation).
   */
  public static void transformPoint(float x, float y, float z, float[] m, boolean point) {
    m[12] = m[0]*x + m[1]*y + m[2]*z;
    m[13] = m[4]*x + m[5]*y + m[6]*z;
    m[14] = m[8]*x + m[9]*y + m[10]*z;
    if (point) {
      m[12] += m[3];
      m[13] += m[7];
      m[14] += m[11];
    }
  }

  /**
   * <p>Get the rotation of the matrix as axis and angle (x, y, z, radians).</p>
   * @return out
   */
  public static float[] getRotation(float[] m, float[] out) {
    //quaternion, scaled by a non-zero factor
    float x, y, z, w, t = m[0] + m[5] + m[10];
    if (t > 0) {
      w = 1 + t; x = m[9] - m[6]; y = m[2] - m[8]; z = m[4] - m[1];
    } else if (m[0] >= m[5] && m[0] >= m[10]) {
      x = 1 + m[0] - m[5] - m[10]; y = m[1] + m[4]; z = m[2] + m[8]; w = m[9] - m[6];
    } else if (m[5] >= m[10]) {
      x = m[1] + m[4]; y = 1 + m[5] - m[0] - m[10]; z = m[6] + m[9]; w = m[2] - m[8];
    } else {
      x = m[2] + m[8]; y = m[6] + m[9]; z = 1 + m[10] - m[0] - m[5]; w = m[4] - m[1];
    }
    float len = length(x, y, z);
    out[0] = len > 0 ? x / len : 0;
    out[1] = len > 0 ? y / len : 0;
    out[2] = len > 0 ? z / len : 1;
    out[3] = 2 * (float)Math.atan2(len, w);
    return out;
  }

  /**
   * <p>Spherical interpolation between the rotations (x, y, z, angle) at a[ai] and b[bi],
   * t from 0 (a) to 1 (b), storing the rotation at out[0..3].</p>
   */
  public static void slerp(float t, float[] a, int ai, float[] b, int bi, float[] out) {
    float s = (float)Math.sin(a[ai+3] / 2) / length(a[ai], a[ai+1], a[ai+2]);
    float ax = a[ai]*s, ay = a[ai+1]*s, az = a[ai+2]*s, aw = (float)Math.cos(a[ai+3] / 2);
    s = (float)Math.sin(b[bi+3] / 2) / length(b[bi], b[bi+1], b[bi+2]);
    float bx = b[bi]*s, by = b[bi+1]*s, bz = b[bi+2]*s, bw = (float)Math.cos(b[bi+3] / 2);
    float cos = ax*bx + ay*by + az*bz + aw*bw;
    if (cos < 0) { //take the shorter way
      bx = -bx; by = -by; bz = -bz; bw = -bw;
      cos = -cos;
    }
    float ka = 1 - t, kb = t;
    if (cos < 0.9999f) {
      float angle = (float)Math.acos(cos), sin = (float)Math.sin(angle);
      ka = (float)Math.sin(ka * angle) / sin;
      kb = (float)Math.sin(kb * angle) / sin;
    }
    float x = ka*ax + kb*bx, y = ka*ay + kb*by, z = ka*az + kb*bz, w = ka*aw + kb*bw;
    float len = length(x, y, z);
    out[0] = len > 0 ? x / len : 0;
    out[1] = len > 0 ? y / len : 0;
    out[2] = len > 0 ? z / len : 1;
    out[3] = 2 * (float)Math.atan2(len, w);
  }

  /**
   * <p>Convert the matrix to fixed point for Point3D_fp.transform: each row's three
   * factors are scaled to a magnitude below 0x8000, and the shift that undoes the scaling
   * is stored at 12, 13, 14 (left shift in bits 8 and up, right shift in the low byte).
   * The translations become signed 17.15.</p>
   */
  public static void toFixedPoint(float[] m, int[] t) {
    for (int i = 0; i < 12; i += 4) {
      float max = Math.max(Math.abs(m[i]), Math.max(Math.abs(m[i+1]), Math.abs(m[i+2])));
      int k = max == 0 ? 15 : 14 - Math.getExponent(max); //max * 2^k in [0x4000, 0x8000)
      t[i] = (int)Math.scalb(m[i], k);
      t[i+1] = (int)Math.scalb(m[i+1], k);
      t[i+2] = (int)Math.scalb(m[i+2], k);
      t[i+3] = (int)(m[i+3] * 32768);
      t[12 + (i>>2)] = k < 15 ? 15 - k << 8 : k - 15;
    }
  }

  public static float length(float x, float y, float z) {
    return (float)Math.sqrt(x*x + y*y + z*z);
  }

  /**
   * <p>1 / length, 0 for a vector of length 0.</p>
   */
  public static float inverseLength(float x, float y, float z) {
    float len = length(x, y, z);
    return len == 0 ? 0 : 1 / len;
  }

  /**
   * <p>The left shift that brings the highest set bit of a non-negative value to bit 30.</p>
   */
  public static int normalizeShift(int x) {
    return Integer.numberOfLeadingZeros(x) - 1;
  }

  /**
   * <p>x, or 0 if x is negative.</p>
   */
  public static int nonNegative(int x) {
    return x < 0 ? 0 : x;
  }

  public static int clamp(int x, int min, int max) {
    return x < min ? min : x > max ? max : x;
  }

  public static int abs(int x) {
    return x < 0 ? -x : x;
  }

  public static int min(int a, int b) {
    return a < b ? a : b;
  }

  public static int max(int a, int b) {
    return a > b ? a : b;
  }

  /**
   * <p>Pack a float: the mantissa in the upper bits, the exponent e (0..63) in the low
   * 6 bits; the value is (p & ~63) / 2^e, and 0.0 packs as 63.</p>
   */
  public static int toPacked(float f) {
    int e = clamp(30 - Math.getExponent(f), 0, 63);
    return (int)Math.scalb(f, e) & ~63 | e;
  }

  /**
   * <p>Compare two packed inverse depths (1/distance): true if a lies nearer than b,
   * i.e. its depth is less. 63 (0.0) lies at infinity.</p>
   */
  public static boolean isLess(int a, int b) {
    int e = min(a & 63, b & 63);
    return a >> 6 >> min(31, (a & 63) - e) > b >> 6 >> min(31, (b & 63) - e);
  }

  /**
   * <p>Multiply a signed 17.15 value by a packed float, giving a packed float.</p>
   */
  public static int fixedMulPerspective(int fixed, int packed) {
    return toPacked(Math.scalb((float)((long)fixed * (packed >> 6)), 6 - 15 - (packed & 63)));
  }

  /**
   * <p>Multiply a signed 17.15 value by a packed float, giving signed 17.15.</p>
   */
  public static int fixedMulToScreen(int fixed, int packed) {
    long r = (long)fixed * (packed >> 6);
    int e = (packed & 63) - 6;
    return (int)(e >= 0 ? r >> e : r << -e);
  }

  /**
   * <p>Blend two colours channel by channel: alpha (0..255) parts of c1, the rest of c2.</p>
   */
  public static int blendColor(int alpha, int c1, int c2) {
    int c = 0;
    for (int s = 0; s < 32; s += 8)
      c |= ((c1 >>> s & 255) * alpha + (c2 >>> s & 255) * (255 - alpha)) / 255 << s;
    return c;
  }

  /**
   * <p>Scale the red, green and blue of a colour by intensity (0..255).</p>
   */
  public static int scaleColor(int intensity, int color) {
    return color & 0xFF000000 |
      (color >> 16 & 255) * intensity / 255 << 16 |
      (color >> 8 & 255) * intensity / 255 << 8 |
      (color & 255) * intensity / 255;
  }

  /**
   * <p>Copy a rectangle of pixels to a rectangle of another size (nearest pixel).</p>
   */
  public static void copyScaled(int[] src, int[] dst, int srcScan, int dstScan,
                                int sx, int sy, int sw, int sh,
                                int dx, int dy, int dw, int dh) {
    for (int j = 0; j < dh; j++) {
      int s = (sy + j * sh / dh) * srcScan + sx;
      int d = (dy + j) * dstScan + dx;
      for (int i = 0; i < dw; i++)
        dst[d + i] = src[s + i * sw / dw];
    }
  }

  /**
   * <p>Draw a line between two signed 17.15 screen points into the pixels of a
   * width x height image.</p>
   */
  public static void drawLine(int x0, int y0, int x1, int y1, int color,
                              int width, int height, int[] pixels) {
    int n = max(abs(x1 - x0), abs(y1 - y0)) >> 15;
    for (int i = 0; i <= n; i++) {
      int x = n == 0 ? x0 >> 15 : (int)(x0 + (long)(x1 - x0) * i / n) >> 15;
      int y = n == 0 ? y0 >> 15 : (int)(y0 + (long)(y1 - y0) * i / n) >> 15;
      if (x >= 0 && x < width && y >= 0 && y < height)
        pixels[y * width + x] = color;
    }
  }

  /**
   * <p>Grow the box lo..hi to hold the point (x, y, z).</p>
   */
  public static void expandBounds(int[] lo, int[] hi, int x, int y, int z) {
    lo[0] = min(lo[0], x); hi[0] = max(hi[0], x);
    lo[1] = min(lo[1], y); hi[1] = max(hi[1], y);
    lo[2] = min(lo[2], z); hi[2] = max(hi[2], z);
  }
}//Math3D
