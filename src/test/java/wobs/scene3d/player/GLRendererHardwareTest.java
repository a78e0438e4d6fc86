/*
 * Checks GLRenderer_hardware's private drawShape, called through reflection, with a GL that
 * records calls instead of drawing. A small scene and a textured shape are built from generic
 * nodes and configured on the renderer. The first test compares the texture-environment colours
 * set for units 0 and 1. The second checks that the texture matrix built by GL calls maps a
 * coordinate like X3DShapeNode.buildTextureMatrices on the software path.
 */
package wobs.scene3d.player;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;

import org.junit.jupiter.api.Test;

import com.galnotec.player.WfImage;

class GLRendererHardwareTest
{
	/**
	 * A GL that notes what drawShape tells it: the texture-environment colours per unit, and the texture
	 * matrix of unit 1. No GL context opens here, and a java.lang.reflect.Proxy of GL is too large, so it
	 * extends DebugGL, made without its constructor (which wants a GL to pass the calls on to).
	 */
	static class Calls extends DebugGL
	{
		/**
		 * Keyed by the texture unit that was active when glTexEnviv was called.
		 */
		Map<Integer, int[]> envColors;
		/**
		 * The last unit and matrix mode set; post and glLoadIdentity check both of them.
		 */
		int unit, matrixMode;
		/** x' = m[0] x + m[1] y + m[2], y' = m[3] x + m[4] y + m[5] */
		double[] m;
		
		/**
		 * Never called: create makes instances without running any constructor.
		 */
		private Calls() { super(null); }
		
		static Calls create() throws Exception
		{
			// Unsafe.allocateInstance makes the object without constructors or field initialisers,
			// so envColors must be assigned here.
			Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);
			Calls calls = (Calls)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Calls.class);
			calls.envColors = new HashMap<Integer, int[]>();
			return calls;
		}
		
		/**
		 * Multiplies the recorded matrix by the given one on its right, as GL does for each
		 * transform call; only the texture matrix of unit 1 is recorded. It needs m from an
		 * earlier glLoadIdentity.
		 */
		void post(double a, double b, double c, double d, double e, double f)
		{
			if (matrixMode == 5890 && unit == 33985)
				m = new double[] { m[0] * a + m[1] * d, m[0] * b + m[1] * e, m[0] * c + m[1] * f + m[2],
					m[3] * a + m[4] * d, m[3] * b + m[4] * e, m[3] * c + m[4] * f + m[5] };
		}
		
		public void glActiveTexture(int u) { unit = u; }
		public void glMatrixMode(int mode) { matrixMode = mode; }
		public void glLoadIdentity() { if (matrixMode == 5890 && unit == 33985) m = new double[] { 1, 0, 0, 0, 1, 0 }; }
		public void glTranslatef(float x, float y, float z) { post(1, 0, x, 0, 1, y); }
		public void glScalef(float x, float y, float z) { post(x, 0, 0, 0, y, 0); }
		public void glRotatef(float angle, float x, float y, float z)
		{
			double a = Math.toRadians(angle);
			// Rotation in the texture plane only; the axis arguments are ignored.
			post(Math.cos(a), -Math.sin(a), 0, Math.sin(a), Math.cos(a), 0);
		}
		/**
		 * Each 8-bit channel arrives shifted left by 23, so 255 lands just below the top of GL's
		 * signed integer colour range.
		 */
		public void glTexEnviv(int target, int name, int[] params, int offset) { envColors.put(unit, params); }
		/**
		 * The calls from here on only need to run: a GL call not overridden would go to DebugGL,
		 * whose downstream GL was never set.
		 */
		public boolean glAreTexturesResident(int n, int[] textures, int offset, byte[] residences, int offset2) { return false; }
		public void glGenTextures(int n, int[] textures, int offset) { }
		public void glBindTexture(int target, int texture) { }
		public void glTexParameterf(int target, int name, float param) { }
		public void glTexImage2D(int target, int level, int internal, int w, int h, int border, int format, int type, Buffer pixels) { }
		public void glTexEnvi(int target, int name, int param) { }
		public void glEnable(int cap) { }
		public void glDisable(int cap) { }
		public void glMaterialiv(int face, int name, int[] params, int offset) { }
		public void glMaterialf(int face, int name, float param) { }
		public void glColor4iv(int[] v, int offset) { }
		public void glFrontFace(int mode) { }
		public void glPolygonMode(int face, int mode) { }
		public void glDepthMask(boolean flag) { }
	}
	
	/**
	 * A field whose value is the given nodes.
	 */
	static X3DField nodes(X3DNode... n)
	{
		return new X3DField(14, 0, n);
	}
	
	static X3DNode node(int type, X3DField... f)
	{
		return new X3DDefaultNode("n", type, f);
	}
	
	/** A shape with diffuse colour 0x336699, 200 of 255 opaque, one texture (an ARGB pixel) blended in by colour 0x804020 and alpha 100. */
	static X3DShapeNode shape(X3DNode... textureTransforms)
	{
		// A single white pixel with alpha 0x80.
		Texture3D texture = new Texture3D(new WfImage(new int[] { 0x80ffffff }, 1, 1, null, WfImage.TYPE_INT_ARGB), null);
		X3DNode multiTexture = node(0, new X3DField(7, 0, new float[1]), new X3DField(10, 0, new int[1]), new X3DField(10, 0, new int[1]),
			new X3DField(10, 0, new String[0]), new X3DField(10, 0, new int[1]), nodes(node(1, new X3DField(10, 0, new Texture3D[] { texture }))));
		X3DShapeNode shape = new X3DShapeNode("shape", new X3DField[] {
			nodes(node(2, nodes(node(3, new X3DField(10, 0, new int[1]))), nodes(multiTexture), nodes(node(4, nodes(textureTransforms))))) });
		// Colour and blend levels are set directly, as 8-bit channels and 0-to-255 levels.
		shape.diffuseColor = 0x336699;
		shape.transparency = 200;
		shape.colorTextureLevel = 0x804020;
		shape.alphaTextureLevel = 100;
		shape.hasTextureCoords = true;
		shape.textures = new X3DNode[] { node(5, new X3DField(10, 0, new int[] { 0, 0 })) };
		return shape;
	}
	
	static Calls draw(X3DShapeNode shape, boolean shadowReceiver) throws Exception
	{
		// All but the last background field are placeholders holding boolean arrays.
		X3DField[] background = new X3DField[28];
		for (int i = 0; i < 27; i++)
			background[i] = new X3DField(0, 0, new boolean[1]);
		// The last background field holds either the shape itself, drawing it as the shadow
		// receiver, or an unrelated node.
		background[27] = nodes(shadowReceiver ? shape : node(6));
		X3DField[] f = new X3DField[16];
		for (int i = 0; i < 16; i++)
			f[i] = new X3DField(0, 0, new boolean[5]);
		f[4] = nodes(node(7, background[0], background[1], background[2], background[3], background[4]));
		f[5] = nodes(node(8, background));
		f[15] = nodes();
		GLRenderer_hardware renderer = new GLRenderer_hardware();
		renderer.configure(new X3DScene("scene", f), new Rectangle(0, 0, 10, 10), new Dimension(10, 10), 0, 0, false, false);
		// drawShape is private, so it is reached through reflection with the recording GL.
		Method drawShape = GLRenderer_hardware.class.getDeclaredMethod("drawShape", X3DShapeNode.class, GL.class, int.class);
		drawShape.setAccessible(true);
		Calls calls = Calls.create();
		drawShape.invoke(renderer, shape, calls, 7168);
		return calls;
	}
	
	@Test
	void textureEnvironmentColoursCarryTheShapesColoursAndBlendLevels() throws Exception
	{
		// unit 0 holds the diffuse colour and the blended alpha, (255 - 100) * 200 / (255 - (100 * 200 >> 8)) = 175;
		// unit 1 blends the texture in by the blend colour and alpha
		Calls calls = draw(shape(), false);
		// Unit 0's alpha: (255 - 100) * 200 = 31000 divided by 255 - (20000 >> 8) = 177, which
		// truncates to 175.
		assertArrayEquals(new int[] { 0x33 << 23, 0x66 << 23, 0x99 << 23, 175 << 23 }, calls.envColors.get(33984));
		assertArrayEquals(new int[] { 0x80 << 23, 0x40 << 23, 0x20 << 23, 100 << 23 }, calls.envColors.get(33985));
		// the shadow receiver is drawn in its diffuse colour
		calls = draw(shape(), true);
		// Unit 1 then carries the diffuse colour and the plain transparency of 200 in place of the
		// blend colour and level.
		assertArrayEquals(new int[] { 0x33 << 23, 0x66 << 23, 0x99 << 23, 200 << 23 }, calls.envColors.get(33985));
	}
	
	@Test
	void textureTransformMatchesTheSoftwarePath() throws Exception
	{
		// 17.15 fixed point: 32768 stands for 1.0.
		final int one = 32768;
		X3DNode transform = node(9, new X3DField(10, 0, new int[] { one / 4, one / 2 }), new X3DField(7, 0, new float[] { (float)(Math.PI / 2) }),
			new X3DField(10, 0, new int[] { 2 * one, one }), new X3DField(10, 0, new int[] { one / 2, one / 8 }));
		double[] m = draw(shape(transform), false).m;
		// The software path's matrix for the same transform node, in fixed point.
		int[] expected = X3DShapeNode.buildTextureMatrices(null, new X3DNode[] { transform })[0];
		// A sample coordinate that both paths map and compare.
		double u = 0.5, v = 0.25;
		// GL flips v after the transform; the software path takes 1 - v
		assertEquals((expected[0] * u + expected[1] * v) / one + expected[2] / (double)one, m[0] * u * one + m[1] * v * one + m[2], 1e-3);
		assertEquals((expected[3] * u + expected[4] * v) / one + expected[5] / (double)one, -(m[3] * u * one + m[4] * v * one + m[5]), 1e-3);
	}
}
