/*
 * Checks that the fixed-point reciprocal of 32768, which is 1.0, stays within 2 of itself.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Point3DFpTest
{
	@Test
	void reciprocalOfOneIsOne()
	{
		assertEquals(32768, Point3D_fp.reciprocal(32768), 2);
	}
}
