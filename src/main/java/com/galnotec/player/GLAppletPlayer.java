package com.galnotec.player;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

/**
 * GLAppletPlayer is the hardware accelerated player that runs within the web browser as an applet.
 */

public class GLAppletPlayer extends AppletPlayer implements GLEventListener, GLPlayer {
	
	private GLCanvas canvas;
	
	private IntBuffer textureBuffer;
	private int[] displayPixels;
	
	private int width2;
	private int height2;
	
	private ArrayList rectangles = new ArrayList();
	private ArrayList listeners = new ArrayList();
	
	private boolean bgUpdate;
	private boolean fgUpdate;
	
	private boolean rendering = false;
	
	int[] back = new int[1];
	int[] fore = new int[1];
	
	public GLAppletPlayer() {
		try {
			if(System.getSecurityManager() != null) {
				System.getSecurityManager().checkPropertiesAccess();
			}
		} catch (Exception e) {
			
		}
		
		GLCapabilities glc = new GLCapabilities();
		glc.setDoubleBuffered(true);
		glc.setSampleBuffers(true);
		glc.setNumSamples(4);
		
		canvas = new GLCanvas(glc);
		canvas.addGLEventListener(this);
		
		canvas.setEnabled(false);
		canvas.setVisible(true);
	}
	
	/**
	 * Release all resources and set references to null.
	 */
	public void destroy() {
		super.destroy();
		getParent().removeAll();
		removeAll();
		
		canvas.setVisible(false);
		canvas.removeGLEventListener(this);
		canvas = null;

		textureBuffer = null;
		displayPixels = null;

		listeners = null;
		rectangles = null;
	}
	
	/**
	 * This method is called once a scene has been loaded and pixel dimensions are known. It gives us an
	 * entry point to allocate our data buffer.
	 * 
	 * @param pixels the image data
	 * @param width the width of the image
	 * @param height the height of the image 
	 */
	public void _setDisplayData(int[] pixels, int width, int height) {
		width2 = width;
		height2 = height;
				
		displayPixels = pixels;
		
		textureBuffer = IntBuffer.wrap(new int[nextPowerOfTwo(width2) * nextPowerOfTwo(height2)]);
	}
	
	private static int nextPowerOfTwo(int n) {
		if(n==0) return 0;
		int x = 1;
        while(x < n) {
            x <<= 1;
        }
        return x;
	}
	
	/**
	 * This method gets called every time the screen is redrawn.
	 * 
	 * @param objects rectangles containing the dirty regions of the screen 
	 */
	public synchronized void _updateDisplay(Vector objects) {
		Core core = (Core)getCore();
		bgUpdate = core._updateBgInOGL;
		fgUpdate = bgUpdate | core._updateFgInOGL;

		if(canvas.getParent() == null) {
			setLayout(new BorderLayout());
			add(canvas, decodeString2(""));
			
			canvas.setBounds(0, 0, width2, height2);
			
			canvas.setBackground(new Color(((Core)getCore())._getRootSceneBgColor()));
		}
		
		rendering = true;
		canvas.display();
		rendering = false;
	}
	
	/**
	 * This method updates a subcanvas with an external OpenGL renderer. Our current rendering context will
	 * remain active, making this completely transparent to the external renderer.
	 * 
	 * @param renderer the external GLEventListener
	 * @param canvas the image whose width is used as the row stride of the pixel data
	 * @param rect the region of the subcanvas
	 */
	public void updateGLRenderer(GLEventListener renderer, WfImage canvas, Rectangle rect) {			
		// Update an existing renderer's region, or add a new renderer.
		if(!listeners.contains(renderer)) {
			listeners.add(renderer);
			rectangles.add(rect);
		} else {
			rectangles.set(listeners.indexOf(renderer), rect);
		}
		
		for(int i = 0; i < rect.height; i++) {
			int offset = (rect.x + ((i + rect.y) * width2));
			System.arraycopy(displayPixels, offset, textureBuffer.array(), offset, rect.width);
		}
		
		initiate(displayPixels, rect.x, rect.y, rect.width, rect.height, canvas.getWidth(), 0);
	}
	
	public void init(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();      // get the OpenGL graphics context
		gl.setSwapInterval(1);          // set swap interval on vsync
		
		gl.glPixelZoom(1, -1);
	}
	
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		System.err.println(decodeString2("")+drawable.getGL().glGetString(GL.GL_VENDOR));
		System.err.println(decodeString2("")+drawable.getGL().glGetString(GL.GL_RENDERER));
		System.err.println(decodeString2("")+drawable.getGL().glGetString(GL.GL_VERSION));
	}
	
	public void display(GLAutoDrawable drawable) {
		if(!rendering) return;
		
		GL gl = drawable.getGL();  // get the OpenGL graphics context
		
		// Clear the screen and the depth buffer
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		gl.glDisable(GL.GL_BLEND);
		
		drawOverScreen(textureBuffer.array(), gl, width2, height2, GL.GL_RGB, back, textureBuffer, bgUpdate);
		bgUpdate = false;
		
		//Draw the external OpenGL renderers.
		gl.glPushAttrib(GL.GL_ALL_ATTRIB_BITS); // all attribute bits
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		Iterator renderers = listeners.iterator();
		while(renderers.hasNext()) {
			((GLEventListener)renderers.next()).display(drawable);
		}
		gl.glPopAttrib();
		
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
		drawOverScreen(displayPixels, gl, width2, height2, GL.GL_RGBA, fore, textureBuffer, fgUpdate);
		fgUpdate = false;		
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {

	}
	
	static public void drawOverScreen(int pixels[], GL gl, int width2, int height2, int mode, int tex[], IntBuffer buf, boolean upload) {
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glMatrixMode(GL.GL_PROJECTION);								// Select The Projection Matrix
		gl.glLoadIdentity();	
		gl.glOrtho(0, width2, 0, height2, -1, 1);
		
		gl.glViewport(0, 0, width2, height2);
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL.GL_TEXTURE);
		gl.glLoadIdentity();
		
		if(!gl.glIsTexture(tex[0])) {			
			gl.glGenTextures(1, tex, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
			
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);   // Nearest filtering
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);   // Nearest filtering
			
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);  // repeat in S direction
			gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);  // repeat in T direction
			
			upload = true;
		}
		
		gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
		
		gl.glEnable(GL.GL_TEXTURE_2D); // Turn texturing on		
		gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
		
		int width = nextPowerOfTwo(width2);
		int height = nextPowerOfTwo(height2);
		
		if(upload) {
			int h = height2;
			int w = width2;
			while(--h >= 0) {
				System.arraycopy(pixels, w * h, buf.array(), width * h, w);
			}
			
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, mode, width, height, 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
		}
		
		gl.glDisable(GL.GL_LIGHTING);
		
		gl.glBegin(GL.GL_QUADS);
		
		gl.glTexCoord2f(0, 0);
		gl.glVertex2i(0, height2);

		gl.glTexCoord2f((float)width2/width, 0);
		gl.glVertex2i(width2, height2);

		gl.glTexCoord2f((float)width2/width, (float)height2/height);
		gl.glVertex2i(width2, 0);

		gl.glTexCoord2f(0, (float)height2/height);
		gl.glVertex2i(0, 0);

		gl.glEnd();
		gl.glEnable(GL.GL_DEPTH_TEST);
	}
	
	/**
	 * Fills the given region of the image data with a single color.
	 * 
	 * @param cdc the image data with the pixels to be modified
	 * @param xq the top left x coordinate of the refresh region
	 * @param yq the top left y coordinate of the refresh region
	 * @param width the width of the refresh region
	 * @param height the height of the refresh region
	 * @param width2 the width of the canvas containing the refresh region
	 * @param color the color to fill the region with
	 */
	public static final int[] initiate(int[] cdc, int xq, int yq, int width, int height, int width2, int color) {
		for(int q = 0; q < height; q++) {
			int b = 0;

			int z = xq + (((q + yq) * width2) - 1);
			int a = z + (width - 4);
			while(z < a) {
				b = color;
				
				cdc[++z] = b;
				cdc[++z] = b;
				cdc[++z] = b;
				cdc[++z] = b;
			}
			a += 4;
			while(z < a) {
				b = color;
				cdc[++z] = b;
			}
		}
		return cdc;
	}
	
	private static String decodeString2(final String s) {
		char[] a = s.toCharArray();
		for(int i = 0, sz = a.length; i < sz; i++) {
			int key;
			switch(i % 5) {
				case 0: key = 112; break;
				case 1: key = 10; break;
				case 2: key = 69; break;
				case 3: key = 3; break;
				default: key = 27; break;
			}
			a[i] = (char)(a[i] ^ key);
		}
		return new String(a);
	}
}
