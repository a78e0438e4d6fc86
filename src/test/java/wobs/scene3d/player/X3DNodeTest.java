/*
 * Checks the X3DNode tree in four ways: adding and removing children along with the parent link,
 * finding a node by name in a subtree, the difference between a USE instance and a clone, and the
 * world matrices that updateTransform builds for nested transforms. Groups are type-0 nodes with
 * one node-array field. Transforms are type-50 nodes whose six fields follow the order in the
 * transform helper.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class X3DNodeTest
{
	/** A group: X3DNode reads the children of type 0 from field 0. */
	private static X3DNode group(String name, X3DNode... children)
	{
		return new X3DDefaultNode(name, 0, new X3DField[] { new X3DField(14, 0, children) });
	}
	
	@Test
	void addAndRemoveChildren()
	{
		X3DNode group = group("group"), a = X3DFieldTest.node("a", new int[1]), b = X3DFieldTest.node("b", new int[1]);
		group.addChild(a);
		group.addChild(b);
		assertArrayEquals(new X3DNode[] { a, b }, group.getChildren());
		// addChild also sets the child's parent to the group.
		assertSame(group, a.getParent());
		group.removeChild(a);
		// Removing a leaves b as the only child.
		assertArrayEquals(new X3DNode[] { b }, group.getChildren());
	}
	
	@Test
	void getNodeFindsANodeByNameInTheSubtree()
	{
		X3DNode leaf = X3DFieldTest.node("leaf", new int[1]);
		X3DNode root = group("root", group("inner", leaf), X3DFieldTest.node("other", new int[1]));
		assertSame(leaf, root.getNode("leaf"));
		// The search includes the root itself, and an unknown name yields null.
		assertSame(root, root.getNode("root"));
		assertNull(root.getNode("missing"));
	}
	
	@Test
	void useInstanceSharesFieldsAndCloneCopiesThem()
	{
		X3DNode leaf = X3DFieldTest.node("leaf", new int[] { 1 });
		X3DNode group = group("group", leaf);
		X3DNode use = group.createUSEInstance();
		X3DNode copy = (X3DNode)group.clone();
		// The leaf is changed only after both copies exist. The USE instance sees 2 because it
		// shares the leaf, while the clone keeps 1 because its child is a separate node.
		leaf.getField(0).set(2);
		assertEquals(2, use.getChildren()[0].getInt(0));
		assertNotSame(leaf, copy.getChildren()[0]);
		assertEquals(1, copy.getChildren()[0].getInt(0));
	}
	
	/** A transform: type 50 with center, children, rotation, scale, scaleOrientation, translation. */
	private static X3DNode transform(int[] center, float[] rotation, int[] scale, int[] translation, X3DNode... children)
	{
		// scaleOrientation is fixed at axis (0,0,1) with angle 0, so it adds no turn around the
		// scale.
		return new X3DDefaultNode("t", 50, new X3DField[] {
			new X3DField(10, 0, center), new X3DField(14, 0, children), new X3DField(7, 0, rotation),
			new X3DField(10, 0, scale), new X3DField(7, 0, new float[] { 0, 0, 1, 0 }), new X3DField(10, 0, translation) });
	}
	
	@Test
	void transformWorldMatrixIsParentTimesTranslationCenterRotationScale()
	{
		// 32768 is 1.0 in the fixed-point int fields. Rotations are float axis-angle fields with
		// the angle in radians.
		final int one = 32768;
		float quarter = (float)(Math.PI / 2);
		X3DNode inner = transform(new int[] { one, 0, 0 }, new float[] { 0, 0, 1, quarter },
			new int[] { 2 * one, 2 * one, 2 * one }, new int[] { one, 2 * one, 3 * one });
		X3DNode outer = transform(new int[3], new float[] { 0, 1, 0, quarter },
			new int[] { one, one, one }, new int[3], inner);
		float[] identity = new float[16];
		Math3D.setIdentity(identity);
		// Starting from the identity at the outer node, updateTransform fills worldMatrix down the
		// subtree. No scene is given here.
		outer.updateTransform(null, identity, 1, true);
		// inner: (1,1,0) -> T + C + R(S(p - C)) = (0,2,3); outer turns it about y to (3,2,0)
		float[] m = (float[])inner.worldMatrix.clone();
		// Tracing (1,1,0): p - C = (0,1,0); scaling gives (0,2,0); a quarter turn about z gives
		// (-2,0,0); adding C gives (-1,0,0); adding T gives (0,2,3). The point is read back from
		// entries 12 to 14 of the clone.
		Math3D.transformPoint(1, 1, 0, m, true);
		assertArrayEquals(new float[] { 3, 2, 0 }, new float[] { m[12], m[13], m[14] }, 1e-5F);
	}
}
