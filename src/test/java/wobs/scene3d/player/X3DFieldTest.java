/*
 * Exercises X3DField in four areas: storing floats into integer fixed-point fields, notifying
 * listeners when a field of a node in a scene is set, cloning and USE-sharing node-array fields
 * that have an empty slot, and the route table kept by X3DScene together with the value copy a
 * route makes. The helpers build a minimal scene and a one-field node around any value.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class X3DFieldTest
{
	/** A scene node: X3DNode reads its children from field 15. */
	static X3DScene scene()
	{
		// Fields 0 to 14 are one-element type-10 int fields that fill the array, so that field 15
		// can hold the empty child list.
		X3DField[] f = new X3DField[16];
		for (int i = 0; i < 15; i++)
			f[i] = new X3DField(10, 0, new int[1]);
		f[15] = new X3DField(14, 0, new X3DNode[0]);
		return new X3DScene("scene", f);
	}
	
	static X3DNode node(String name, Object value)
	{
		// A type-1 node whose single type-10 field holds the given value, read back through index
		// 0.
		return new X3DDefaultNode(name, 1, new X3DField[] { new X3DField(10, 0, value) });
	}
	
	@Test
	void floatsGoIntoFixedPointFieldsAs17_15()
	{
		X3DField field = new X3DField(10, 0, new int[1]);
		field.set(new float[] { 1.5F, -0.25F, 2F });
		// Each float is scaled by 32768, which gives 15 fraction bits: 1.5 becomes 49152, -0.25
		// becomes -8192 and 2 becomes 65536. Reading these back as floats gives the inputs
		// exactly.
		assertArrayEquals(new int[] { 49152, -8192, 65536 }, field.getIntArray());
		assertArrayEquals(new float[] { 1.5F, -0.25F, 2F }, field.getFloatArray());
	}
	
	@Test
	void listenersHearEachSetOfAFieldInAScene()
	{
		X3DScene scene = scene();
		X3DNode box = node("box", new int[1]);
		// The node is added to the scene before the listener is attached.
		scene.addChild(box);
		List<X3DFieldEvent> events = new ArrayList<X3DFieldEvent>();
		X3DFieldEventListener listener = events::add;
		X3DField field = box.getField(0);
		field.addFieldEventListener(listener);
		field.set(7);
		assertEquals(1, events.size());
		// The event carries the field's live value array, not a copy.
		assertSame(field.getValue(), events.get(0).getData());
		assertEquals(7, ((int[])events.get(0).getData())[0]);
		field.removeFieldEventListener(listener);
		// After the listener is removed, a set adds no further event, so the count stays at 1.
		field.set(8);
		assertEquals(1, events.size());
	}
	
	@Test
	void nodeFieldsWithAnEmptySlotCloneAndUse()
	{
		X3DNode child = node("child", new int[] { 3 });
		X3DField nodes = new X3DField(14, 0, new X3DNode[] { null, child });
		// Both a clone and a USE instance must keep the null slot as null and still reach the
		// child's value 3.
		for (X3DField copy : new X3DField[] { (X3DField)nodes.clone(), nodes.createUSEInstance() })
		{
			assertNull(copy.getNodeArray()[0]);
			assertArrayEquals(new int[] { 3 }, copy.getNodeArray()[1].getIntArray(0));
		}
	}
	
	// Events travel along routes in X3DScene.newFrame, which needs a scene read
	// by Parser (its templates are emptied); here: the route table and the copy
	// that newFrame makes along a route, child.set(field).
	@Test
	void routesAreKeptOnceAndCopyTheSourceValue()
	{
		X3DScene scene = scene();
		X3DField from = new X3DField(7, 0, new float[] { 0.5F, 2F });
		X3DField to = new X3DField(10, 0, new int[1]);
		scene.addRoute(from, to);
		// Adding the same route twice leaves a single entry. The source field is listed once in
		// the scene's routedFields, at index 0.
		scene.addRoute(from, to);
		assertEquals(1, from.getRoutesCount());
		assertSame(to, from.getRouteAt(0));
		assertEquals(0, scene.routedFields.indexOf(from));
		// set(from) copies the float source into the fixed-point target: 0.5 becomes 16384 and 2
		// becomes 65536.
		from.getRouteAt(0).set(from);
		assertArrayEquals(new int[] { 16384, 65536 }, to.getIntArray());
		
		X3DNode child = node("child", new int[] { 3 });
		X3DField nodes = new X3DField(14, 0, new X3DNode[] { child });
		X3DField target = new X3DField(14, 0, new X3DNode[0]);
		// Setting a node field from another node field copies the nodes, so the target holds a
		// distinct child that carries the same value, 3.
		target.set(nodes);
		assertNotSame(child, target.getNode());
		assertArrayEquals(new int[] { 3 }, target.getNode().getIntArray(0));
	}
}
