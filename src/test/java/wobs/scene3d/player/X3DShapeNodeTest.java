/*
 * Checks that a shape node sets its shading mode from its geometry's node type during
 * updateTransform. Nested nodes are built with the node and nodes helpers from
 * GLRendererHardwareTest.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static wobs.scene3d.player.GLRendererHardwareTest.node;
import static wobs.scene3d.player.GLRendererHardwareTest.nodes;

import org.junit.jupiter.api.Test;

class X3DShapeNodeTest
{
	/** A shape whose geometry, of the given type, holds one point. */
	private static X3DShapeNode shape(int geometryType)
	{
		// The twelve material fields start as one-float type-7 fields. Fields 1, 2, 3 and 8 then
		// share one int field, and field 6 holds a node with a single Texture3D.
		X3DField[] material = new X3DField[12];
		for (int i = 0; i < 12; i++)
			material[i] = new X3DField(7, 0, new float[1]);
		material[1] = material[2] = material[3] = material[8] = new X3DField(10, 0, new int[1]);
		material[6] = nodes(node(1, new X3DField(10, 0, new Texture3D[] { new Texture3D() })));
		// The geometry carries a node with an empty int field, a node with three ints (one point),
		// a boolean field, an empty int field and a one-int field.
		X3DNode geometry = node(geometryType, nodes(node(2, new X3DField(10, 0, new int[0]))),
			nodes(node(3, new X3DField(10, 0, new int[3]))), new X3DField(0, 0, new boolean[1]), new X3DField(10, 0, new int[0]), new X3DField(10, 0, new int[1]));
		return new X3DShapeNode("shape", new X3DField[] {
			nodes(node(4, nodes(node(5, material)))),
			nodes(geometry) });
	}
	
	@Test
	void pointAndLineSetsAreShadedAsPointsAndLines()
	{
		// The scene fields are one-int fields, except field 5, which holds a node with a default
		// Texture3D, and field 15, the empty children list.
		X3DField[] f = new X3DField[16];
		for (int i = 0; i < 16; i++)
			f[i] = new X3DField(10, 0, new int[1]);
		f[5] = nodes(node(6, new X3DField(10, 0, new Texture3D[] { new Texture3D() })));
		f[15] = nodes();
		X3DScene scene = new X3DScene("scene", f);
		float[] identity = new float[16];
		Math3D.setIdentity(identity);
		X3DShapeNode points = shape(34), lines = shape(22);
		points.updateTransform(scene, identity, 1, true);
		lines.updateTransform(scene, identity, 1, true);
		// Geometry type 34 gives shading mode 8, and type 22 gives shading mode 6.
		assertEquals(8, points.shadingMode);
		assertEquals(6, lines.shadingMode);
	}
}
