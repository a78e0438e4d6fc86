/*
 * Holds one vertex for a fixed-point rasterizer. It adds screen position, reciprocal depth,
 * texture, colour, lighting and fading values to the inherited position and normal, all stored as
 * ints with 15 fractional bits. project turns the camera-space position into screen coordinates,
 * and interpolateTowards blends one vertex toward another along an edge and then reprojects it.
 * add, addScaled and interpolateBarycentric step or evaluate the screen-space attributes from
 * per-pixel gradient vertices, and copyFrom duplicates a vertex before it is changed in place.
 */
package wobs.scene3d.player;

public final class Vertex3D_fp extends Vector3D_fp {
	/**
	 * sx and sy are scaled by 32768 per pixel: toString divides by 32768, and
	 * interpolateBarycentric treats 32768 as one whole pixel. invWeight holds the packed -32768/z
	 * that project computes.
	 */
	public int sx, sy, invWeight;
	public int lx, tx, ty, cr, cg, cb, pointFadingFactor,
                   pointFadingFactor2;
	public boolean invisible;
	/** Sphere-map texture coordinates of the reflected view direction */
	public int reflectU, reflectV;
	/** True if the edge starting at this vertex is drawn */
	public boolean edgeFlag;

	public String toString() {
		return super.toString()
		+ decodeString("") 
		+
		(sx * (1f/32768f)) + decodeString("") + (sy * (1f/32768f));
	}
	
	/**
	 * Copies position, normal, screen and shading values. reflectU, reflectV and edgeFlag are not
	 * copied, so the target keeps its own values for them.
	 */
	public void copyFrom(Vertex3D_fp v) {
		x = v.x;
		y = v.y;
		z = v.z;
		nx = v.nx;
		ny = v.ny;
		nz = v.nz;
		sx = v.sx;
		sy = v.sy;
		invWeight = v.invWeight;
		lx = v.lx;
		tx = v.tx;
		ty = v.ty;
		cr = v.cr;
		cg = v.cg;
		cb = v.cb;
		pointFadingFactor = v.pointFadingFactor;
		pointFadingFactor2 = v.pointFadingFactor2;
		invisible = v.invisible;
	}

	/**
	 * factor is a weight where 32768 means all the way to b. With nx = 0, b.nx = 32768 and factor
	 * = 16384, the step is 32768*16384 >> 15 = 16384, which is halfway. lx is not blended. The
	 * closing project call makes sx, sy and invWeight match the new x, y and z.
	 */
	public void interpolateTowards(Vertex3D_fp b, int factor,
	 int focus, int centerx, int centery) {
		x += Point3D_fp.multiplyFixed(b.x - x, factor);
		y += Point3D_fp.multiplyFixed(b.y - y, factor);
		z += Point3D_fp.multiplyFixed(b.z - z, factor);
		// Normals, colours and fading factors multiply the raw difference before shifting, so (b -
		// a) * factor must fit in an int.
		nx += (b.nx - nx)*factor >> 15;
		ny += (b.ny - ny)*factor >> 15;
		nz += (b.nz - nz)*factor >> 15;
		tx += Point3D_fp.multiplyFixed(b.tx - tx, factor);
		ty += Point3D_fp.multiplyFixed(b.ty - ty, factor);
		cr += (b.cr - cr)*factor >> 15;
		cg += (b.cg - cg)*factor >> 15;
		cb += (b.cb - cb)*factor >> 15;
		pointFadingFactor += (b.pointFadingFactor - pointFadingFactor)*factor >> 15;
		pointFadingFactor2 += (b.pointFadingFactor2 - pointFadingFactor2)*factor >> 15;
		// invWeight is not interpolated; project() recomputes it.
		project(focus, centerx, centery);
	}

    /**
     * Computes the screen coordinates from the 3D
     * coordinates.
     */
	public void project(int focus, int centerx, int centery) {
		// Divides by z, so z must not be zero; z = -2 gives 16384 before packing. The centre is
		// shifted by 14 rather than 15 before it is added to the projected offset.
		invWeight = Math3D.toPacked(-32768.0F / z) ;
		int resf = Math3D.fixedMulPerspective(focus, invWeight) ;
		sx = Math3D.fixedMulToScreen(x, resf) + (centerx << 14) ;
		// y is negated, so a larger y gives a smaller sy.
		sy = -Math3D.fixedMulToScreen(y, resf) + (centery << 14) ;
	}

    /**
     * Adds the screen and shading properties of b.
     */
	public void add(Vertex3D_fp b) {
		nx += b.nx;
		ny += b.ny;
		sx += b.sx;
		sy += b.sy;
		lx += b.lx;
		tx += b.tx;
		ty += b.ty;
		cr += b.cr;
		cg += b.cg;
		cb += b.cb;
		pointFadingFactor += b.pointFadingFactor;
		pointFadingFactor2 += b.pointFadingFactor2;
	}

    /**
     * Adds the screen and shading properties of b, multiplied by k.
     */
	public void addScaled(int k, Vertex3D_fp b) {
		nx += b.nx*k;
		ny += b.ny*k;
		sx += b.sx*k;
		sy += b.sy*k;
		lx += b.lx*k;
		tx += b.tx*k;
		ty += b.ty*k;
		cr += b.cr*k;
		cg += b.cg*k;
		cb += b.cb*k;
		pointFadingFactor += b.pointFadingFactor*k;
		pointFadingFactor2 += b.pointFadingFactor2*k;
	}

    /**
     * Moves the screen position to the pixel center and derives the
     * properties there from c and the gradients b1 and b2.
     */
	public void interpolateBarycentric(Vertex3D_fp c, Vertex3D_fp b1, Vertex3D_fp b2) {
		// ganzzahlige Koordinate, dann Differenz bestimmen
		sx = (c.sx >> 15 << 15) + 16384;
		// sx above and sy here drop the fractional part and add 16384, which is half a pixel. For
		// c.sx = 100000: 100000 >> 15 = 3, 3 << 15 = 98304, plus 16384 gives 114688, so dx =
		// 14688.
		sy = (c.sy >> 15 << 15) + 16384;
		int dx = (sx - c.sx);
		int dy = (sy - c.sy);
		// Each attribute equals c's value plus gradient b1 times dx plus gradient b2 times dy,
		// which evaluates it at the pixel centre.
		nx = (Point3D_fp.multiplyFixed(b1.nx, dx) + Point3D_fp.multiplyFixed(b2.nx, dy))
				+ c.nx;
		ny = (Point3D_fp.multiplyFixed(b1.ny, dx) + Point3D_fp.multiplyFixed(b2.ny, dy))
				+ c.ny;
		pointFadingFactor = (Point3D_fp.multiplyFixed(b1.pointFadingFactor, dx) +
							   Point3D_fp.multiplyFixed(b2.pointFadingFactor, dy))
				+ c.pointFadingFactor;
		pointFadingFactor2 = (Point3D_fp.multiplyFixed(b1.pointFadingFactor2, dx) +
							   Point3D_fp.multiplyFixed(b2.pointFadingFactor2, dy))
				+ c.pointFadingFactor2;
		// Colours use one plain multiply-add followed by a shift, so b1.cr*dx + b2.cr*dy must fit
		// in an int.
		cr = (b1.cr*dx + b2.cr*dy >> 15) + c.cr;
		cg = (b1.cg*dx + b2.cg*dy >> 15) + c.cg;
		cb = (b1.cb*dx + b2.cb*dy >> 15) + c.cb;
		tx = (Point3D_fp.multiplyFixed(b1.tx, dx) + Point3D_fp.multiplyFixed(b2.tx, dy))
				+ c.tx;
		ty = (Point3D_fp.multiplyFixed(b1.ty, dx) + Point3D_fp.multiplyFixed(b2.ty, dy))
				+ c.ty;
		lx = (Point3D_fp.multiplyFixed(b1.lx, dx) + Point3D_fp.multiplyFixed(b2.lx, dy))
				+ c.lx;
	}
	
	/**
	 * XORs each char with one of five keys chosen by index mod 5. Running the result through it
	 * again gives the input back.
	 */
	private static String decodeString(String s) {
    	char array[] = s.toCharArray();
    	for ( int i = 0, len = array.length; i < len; i++) {
    		char ch = array[i];
    		switch (i % 5) {
    		case 0:
				ch ^= 63;
				break;
    		case 1:
				ch ^= 22;
				break;
    		case 2:
    			ch ^= 31;
				break;
    		case 3:
    			ch ^= 16;
    			break;
    		case 4:
    			ch ^= 55;
    			break;
    		}
    		array[i] = ch;
    	}
    	return new String(array);
	}
}
