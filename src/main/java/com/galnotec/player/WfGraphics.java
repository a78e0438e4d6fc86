package com.galnotec.player;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.lang.reflect.Method;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Graphics implementation that records AWT calls and renders them into a WfImage.
 */
public final class WfGraphics extends Graphics
{
	private WfImage		image;									// the image this graphics object draws to
	private Core		core;									// the Core using this graphics object

	protected boolean	enabled					= false;
	private Vector		commands				= new Vector();	// recorded calls: method name followed by its argument array
	private Graphics	graphics				= null;			// the AWT graphics instance
	private boolean		graphicsReady			= false;
	private Image		buffer					= null;
	private WfImage	    tmpImage				= null;			// temporary image used when opacity is below 100
	private TargetRectangle targetRect;
	private Point 		offset;
	private Vector 		clipRects;
	private double		opacity					= 100;
	private boolean		antiAlias				= true;
	private Image		bufferImage				= null;
	private boolean		needsKeying				= false;
	private static int	keyColor				= 0;
	private static boolean isJava11 = PlayerTools._isJava11;
	private boolean		useClipReset			= System.getProperty(decodeString("")).toLowerCase().startsWith(decodeString("")) && System.getProperty(decodeString("")).startsWith(decodeString(""));
	private double[]	edgeXs;
	private double[]	edgeYs;
	static Class		imageClass;
	static Class		colorClass;
	static Class		fontClass;
	static Class		graphicsClass;

	/** Returns the image. */
	public WfImage _getImage()
	{
		return image;
	}

	/** Creates a new graphics object for the given image. */
	protected WfGraphics(WfImage image, Core core)
	{
		this.image = image;
		this.core = core;

		// initialize rendering state
		targetRect = new TargetRectangle();
		targetRect.setBounds(0, 0, image.getWidth(), image.getHeight());
		clipRects = new Vector();
		clipRects.addElement(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		offset = new Point(0, 0);
	}

	/** Sets up the state for the next frame. */
	protected void setRenderState(TargetRectangle targetRect, Point offset, double opacity, Vector clipRects)
	{
		this.targetRect = targetRect;
		this.offset = offset;
		this.opacity = opacity;
		this.clipRects = clipRects;

		// clear the pipeline
		if (commands == null || !commands.isEmpty()) commands = new Vector();

		graphicsReady = false;
		needsKeying = false;
	}

	/** Renders the recorded commands of this frame. */
	public void _finish()
	{
		boolean nothingToDraw = true;

		// render only if some command is not of this kind
		for (int i = 0; i < commands.size(); i += 2)
		{
			if (!((String) commands.elementAt(i)).equals(decodeString("")))
			{
				nothingToDraw = false;
				break;
			}
		}
		if (!nothingToDraw)
		{
			initGraphics();
			if (isJava11)
				renderBuffered();
			else
				renderClipped();
		}

		// save this frame's commands
		targetRect.lastCommands = commands;

		commands = new Vector();

		graphicsReady = false;
		needsKeying = false;
	}

	/** Initializes the graphics object if it hasn't been set up yet. */
	private void initGraphics()
	{
		if (!graphicsReady)
		{
			if (isJava11)
				initBuffer();
			else
				initDirectGraphics();

			// reset to blank graphics state, antialias on by default
			graphics.setColor(Color.black);
			graphics.setPaintMode();
			graphicsReady = true;
			antiAlias = true;
			if (!isJava11) Java2Code.setAntialiasing(antiAlias, graphics);
		}
	}

	private Image ensureBuffer(int width, int height)
	{
		if (bufferImage == null || (bufferImage.getWidth(null) < width) || (bufferImage.getHeight(null) < height))
		{
			bufferImage = core.getDisplay().getAwtContainer().createImage(width, height);
		}
		return bufferImage;
	}

	private void initBuffer()
	{
		buffer = ensureBuffer(targetRect.getIntBounds().width, targetRect.getIntBounds().height);
		graphics = buffer.getGraphics();

		if (keyColor == 0)
		{
			// choose a color by which to key images
			int[] tmp = new int[1];
			graphics.setColor(new Color(39372));
			graphics.fillRect(0, 0, 1, 1);
			PlayerTools.grabPixels(buffer, tmp, new Rectangle(0, 0, 1, 1));
			keyColor = tmp[0] & 0xffffff;
		}
	}

	private void initDirectGraphics()
	{
		// the image to which the graphics is applied to is either:
		// - the image itself (if opacity == 100%)
		// - a temporary image (to apply opacity)
		WfImage img = null;
		if (opacity == 100)
		{
			img = image;
		}
		else
		{
			if (graphics != null) graphics.dispose();;
			graphics = null;
			tmpImage = image._getCompatibleTmpImage();
			tmpImage._copyRectFromCompatibleImage(image, targetRect.getIntBounds());
			img = tmpImage;
		}

		if (graphics == null)
		{
			// make a graphics object for the image we're drawing to
			graphics = Java2Code.createGraphicsFromImage(img);
		}
	}

	/** Renders the frame through an offscreen buffer (used on Java 1.1). */
	private void renderBuffered()
	{
		Rectangle targetBounds = new Rectangle(0, 0, targetRect.getIntBounds().width, targetRect.getIntBounds().height);

		// if commands for this frame are the same as last frame, use the cached image
		if (sameCommands(commands, targetRect.lastCommands))
		{
			drawWfImage(targetRect.getCachedImage(core), 0, 0);
		}
		else
		{
			// draw the commands over the key color; if that is not enough, draw them again over white
			// and recover the per pixel alpha from the two results
			graphics.setColor(new Color(keyColor));
			graphics.fillRect(0, 0, targetBounds.width, targetBounds.height);
			replayCommands(graphics);
			WfImage img = targetRect.getCachedImage(core);
			PlayerTools.grabPixels(buffer, img.getPixels(), targetBounds);
			if (needsKeying)
			{
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, targetBounds.width, targetBounds.height);
				replayCommands(graphics);
				int[] pixels2 = core._getTmpIntArray(targetBounds.width * targetBounds.height);
				PlayerTools.grabPixels(buffer, pixels2, targetBounds);
				combineAlpha(img.getPixels(), pixels2);
			}
			else
			{
				// no need to key - just clear the key color to transparent
				clearKeyPixels(img.getPixels());
			}
			drawWfImage(img, 0, 0);
		}

		// destroy the graphics object so it can be garbage collected
		buffer = null;
		if (graphics != null) graphics.dispose();
		graphics = null;
	}

	/** Executes the graphics commands once per clip rectangle. */
	private void renderClipped()
	{
		Rectangle rect = targetRect.getIntBounds();
		rect.translate(offset.x, offset.y);

		// recreate the graphics object before clipping
		if (clipRects.size() > 0 && useClipReset && graphics != null)
		{
			graphics.dispose();
			graphics = null;
			graphicsReady = false;
			initGraphics();
		}

		Rectangle clip = null;
		Enumeration clipEnum = clipRects.elements();
		while (clipEnum.hasMoreElements())
		{
			graphics.setClip(null);
			clip = ((Rectangle) clipEnum.nextElement()).intersection(rect);
			if (!clip.isEmpty())
			{
				graphics.setClip(clip.x, clip.y, clip.width, clip.height);
				Graphics g = graphics.create(rect.x, rect.y, rect.width, rect.height);
				replayCommands(g);
				g.dispose();

				// draw the 'temp' image over main image - this handles opacity
				if (opacity != 100)
				{
					Rectangle bounds = this.targetRect.getIntBounds();
					drawScaledImage(tmpImage, 0, 0, bounds.width, bounds.height, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, clip, 100);
				}
			}
		}

		// clean up
		if (opacity != 100)
		{
			if (graphics != null) graphics.dispose();
			graphics = null;
			tmpImage = null;
		}
	}

	/** Combines the alpha values of the two given pixel arrays and inserts them into the target array. */
	private void combineAlpha
	(
		int[]	targetPixels,
		int[]	otherPixels
	)
	{
		int r, g, b, whiteRed, alpha;
		int pixel, otherPixel;
		int length = targetPixels.length;

		for (int i = 0; i < length; i++)
		{
			pixel = targetPixels[i];
			otherPixel = otherPixels[i];
			whiteRed = otherPixel >> 16 & 0xff;

			// the red difference between the two renderings gives the alpha,
			// which is then used to undo the blending of the color channels
			r = pixel >> 16 & 0xff;
			g = pixel >> 8 & 0xff;
			b = pixel & 0xff;
			alpha = 0xff + r - whiteRed;
			if (alpha == 0)
			{
				r = g = b = 0;
			}
			else
			{
				r = 255 * r / alpha;
				g = 255 * g / alpha;
				b = 255 * b / alpha;
			}
			targetPixels[i] = alpha << 24 | r << 16 | g << 8 | b;
		}
	}

	/** Clears areas of the image that have the <i>key</i> color to alpha zero. */
	private void clearKeyPixels(int[] pixels)
	{
		int length = pixels.length;
		for (int i = 0; i < length; i++)
		{
			if ((pixels[i] & 0xffffff) == keyColor)
			{
				pixels[i] = 0;
			}
		}
	}

	/** Returns true if the commands in the two lists are exactly identical. */
	private boolean sameCommands
	(
		Vector	list1,
		Vector	list2
	)
	{
		Object o1, o2;
		Object[] args1, args2;

		if (list1 == null || list2 == null || list1.size() != list2.size()) return false;
		for (int i = 0; i < list1.size(); i += 2)
		{
			if (!list1.elementAt(i).equals(list2.elementAt(i))) return false;
			args1 = (Object[]) list1.elementAt(i + 1);
			args2 = (Object[]) list2.elementAt(i + 1);
			if (args1.length != args2.length) return false;
			for (int j = 0; j < args1.length; j++)
			{
				o2 = args2[j];
				if ((o1 = args1[j]) instanceof int[])
				{
					int[] arr1 = (int[]) o1;
					int[] arr2 = (int[]) o2;
					if (arr1.length != arr2.length) return false;
					for (int k = 0; k < arr1.length; k++)
					{
						if (arr1[k] != arr2[k]) return false;
					}
				}
				else if (!java.util.Objects.equals(o1, o2)) return false;
			}
		}
		return true;
	}

	private static Object cloneIntArray(Object o)
	{
		int[] arr1 = (int[]) o;
		int size = arr1.length;
		int[] arr2 = new int[size];
		System.arraycopy(o, 0, arr2, 0, size);
		return arr2;
	}

	/** Runs the recorded command list on a graphics object */
	private void replayCommands
	(
		Graphics g
	)
	{
		String func = null;
		Object[] args = null;
		Class[] params = null;
		int len = 0;
		for (int i = 0; i < commands.size(); i += 2)
		{
			func = (String) commands.elementAt(i);
			args = (Object[]) commands.elementAt(i + 1);
			if (func.equals(decodeString("")))
			{
				if (!isJava11) Java2Code.setAntialiasing(((Boolean) args[0]).booleanValue(), g);
			}
			else
			{
				// build param list
				params = new Class[len = args.length];
				for (int j = 0; j < len; j++)
				{
					if (args[j] instanceof Integer)
					{
						params[j] = int.class;
					}
					else if (args[j] instanceof Boolean)
					{
						params[j] = boolean.class;
					}
					else if (args[j] instanceof Image)
					{
						params[j] = imageClass = (imageClass == null) ? classForName(decodeString("")):imageClass;
					}
					else if (args[j] == null)
					{
						// the parameter type of a null argument depends on the method
						if (func.equals(decodeString("")))
						{
							params[j] = colorClass = (colorClass == null) ? classForName(decodeString("")):colorClass;
						}
						else
						{
							params[j] = fontClass = (fontClass == null) ? classForName(decodeString("")):fontClass;
						}
					}
					else
					{
						params[j] = args[j].getClass();
					}
				}

				// use reflection to find the method we need to call
				try
				{
					Method m = findMethod(graphicsClass = (graphicsClass == null) ? classForName(decodeString("")):graphicsClass, func, params);
					m.invoke(g, args);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/** Changes the current mode of anti-aliasing. The default is <b>true</b>. */
	public void setAntiAliasing
	(
		boolean	newAntiAlias
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Boolean(newAntiAlias)});
		antiAlias = newAntiAlias;
	}

	/** Records a clearRect call. */
	public void clearRect
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Records a clipRect call. */
	public void clipRect
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Records a copyArea call. */
	public void copyArea
	(
		int x,
		int y,
		int width,
		int height,
		int dx,
		int dy
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(dx), new Integer(dy)});
	}

	/** Not supported; returns <tt>null</tt>. */
	public Graphics create()
	{
		return null;
	}

	/** Does nothing. */
	public void dispose()
	{
	}

	/** Records a drawArc call. */
	public void drawArc
	(
		int	x,
		int	y,
		int	width,
		int	height,
		int	startAngle,
		int	arcAngle
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(startAngle), new Integer(arcAngle)});
	}

	/** Records a drawImage call. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				x,
		int				y,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(x), new Integer(y), null});
		return true;
	}

	/** Records a drawImage call with a background color. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				x,
		int				y,
		Color			bgcolor,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(x), new Integer(y), bgcolor, null});
		return true;
	}

	/** Records a scaled drawImage call. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				x,
		int				y,
		int				width,
		int				height,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(x), new Integer(y), new Integer(width), new Integer(height), null});
		return true;
	}

	/** Records a scaled drawImage call with a background color. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				x,
		int				y,
		int				width,
		int				height,
		Color			bgcolor,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(x), new Integer(y), new Integer(width), new Integer(height), bgcolor, null});
		return true;
	}

	/** Records a drawImage call for a source and destination rectangle. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				dx1,
		int				dy1,
		int				dx2,
		int				dy2,
		int				sx1,
		int				sy1,
		int				sx2,
		int				sy2,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(dx1), new Integer(dy1), new Integer(dx2), new Integer(dy2), new Integer(sx1), new Integer(sy1), new Integer(sx2), new Integer(sy2), null});
		return true;
	}

	/** Records a drawImage call for a source and destination rectangle with a background color. The observer is not used; always returns <tt>true</tt>. */
	public boolean drawImage
	(
		Image			img,
		int				dx1,
		int				dy1,
		int				dx2,
		int				dy2,
		int				sx1,
		int				sy1,
		int				sx2,
		int				sy2,
		Color			bgcolor,
		ImageObserver	observer
	)
	{
		needsKeying = true;
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{img, new Integer(dx1), new Integer(dy1), new Integer(dx2), new Integer(dy2), new Integer(sx1), new Integer(sy1), new Integer(sx2), new Integer(sy2), bgcolor, null});
		return true;
	}

	/** Records a drawLine call. */
	public void drawLine
	(
		int	x1,
		int	y1,
		int	x2,
		int	y2
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x1), new Integer(y1), new Integer(x2), new Integer(y2)});
	}

	/** Records a drawOval call. */
	public void drawOval
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Records a drawPolygon call; the coordinate arrays are copied. */
	public void drawPolygon
	(
		int[]	xPoints,
		int[]	yPoints,
		int		nPoints
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{cloneIntArray(xPoints), cloneIntArray(yPoints), new Integer(nPoints)});
	}

	/** Records a drawPolyline call; the coordinate arrays are copied. */
	public void drawPolyline
	(
		int[]	xPoints,
		int[]	yPoints,
		int		nPoints
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{cloneIntArray(xPoints), cloneIntArray(yPoints), new Integer(nPoints)});
	}

	/** Records a drawRoundRect call. */
	public void drawRoundRect
	(
		int	x,
		int	y,
		int	width,
		int	height,
		int	arcWidth,
		int	arcHeight
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)});
	}

	/** Records a drawString call. */
	public void drawString
	(
		String	str,
		int		x,
		int		y
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{str, new Integer(x), new Integer(y)});
	}

	/** Does nothing. */
	public void drawString
	(
		AttributedCharacterIterator	iterator,
		int								x,
		int								y
	)
	{
	}

	/** Records a fillArc call. */
	public void fillArc
	(
		int	x,
		int	y,
		int	width,
		int	height,
		int	startAngle,
		int	arcAngle
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(startAngle), new Integer(arcAngle)});
	}

	/** Records a fillOval call. */
	public void fillOval
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Records a fillPolygon call; the coordinate arrays are copied. */
	public void fillPolygon
	(
		int[]	xPoints,
		int[]	yPoints,
		int		nPoints
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{cloneIntArray(xPoints), cloneIntArray(yPoints), new Integer(nPoints)});
	}

	/** Records a fillRect call. */
	public void fillRect
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Records a fillRoundRect call. */
	public void fillRoundRect
	(
		int	x,
		int	y,
		int	width,
		int	height,
		int	arcWidth,
		int	arcHeight
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)});
	}

	/** Not supported; returns <tt>null</tt>. */
	public Shape getClip()
	{
		return null;
	}

	/** Not supported; returns <tt>null</tt>. */
	public Rectangle getClipBounds()
	{
		return null;
	}

	/** Gets this graphics context's current color. */
	public Color getColor()
	{
		initGraphics();
		return graphics.getColor();
	}

	/** Gets the current font. */
	public Font getFont()
	{
		initGraphics();
		return graphics.getFont();
	}

	/** Gets the font metrics for the specified font. */
	public FontMetrics getFontMetrics
	(
		Font f
	)
	{
		initGraphics();
		return graphics.getFontMetrics(f);
	}

	/** Records a setClip call. */
	public void setClip
	(
		Shape	clip
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{clip});
	}

	/** Records a setClip call. */
	public void setClip
	(
		int	x,
		int	y,
		int	width,
		int	height
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)});
	}

	/** Sets the current color and records the call. <tt>null</tt> is ignored. */
	public void setColor
	(
		Color	c
	)
	{
		if (c == null) return;
		initGraphics();
		if ((c.getRGB() & 0xffffff) == keyColor) needsKeying = true;
		graphics.setColor(c);
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{c});
	}

	/** Sets the current font and records the call. */
	public void setFont
	(
		Font	font
	)
	{
		initGraphics();
		graphics.setFont(font);
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{font});
	}

	/** Records a setPaintMode call. */
	public void setPaintMode()
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{});
	}

	/** Records a setXORMode call. */
	public void setXORMode
	(
		Color	c1
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{c1});
	}

	/** Records a translate call. */
	public void translate
	(
		int	x,
		int	y
	)
	{
		commands.addElement(decodeString(""));
		commands.addElement(new Object[]{new Integer(x), new Integer(y)});
	}

	// Below this point is the software rendering of WfImages into the shared pixel array.

	/*
	 * Blends ARGB1 over ARGB2.
	 * @param alpha (0-256) the weight of ARGB1.
	 * @param ARGB1 the new ARGB value to paint with.
	 * @param ARGB2 the base ARGB value to paint over.
	 */
	private static final int blendPixel(int alpha, int ARGB1, int ARGB2)
	{
		int composite = blendAlphaGreen(alpha, ARGB1, ARGB2);
		composite |= blendRedBlue(alpha, ARGB1, ARGB2);
		return composite;
	}

	/*
	 * Blends the bytes under the mask 0xff00ff00 (alpha and green) of ARGB1 over ARGB2.
	 */
	private static final int blendAlphaGreen(int alpha, int ARGB1, int ARGB2)
	{
		return ((((ARGB1 >> 8) & 0x00ff00ff) - ((ARGB2 >> 8) & 0x00ff00ff)) * alpha + ARGB2) & ~0x00ff00ff;
	}

	/*
	 * Blends the bytes under the mask 0x00ff00ff (red and blue) of ARGB1 over ARGB2.
	 */
	private static final int blendRedBlue(int alpha, int ARGB1, int ARGB2)
	{
		return (((((ARGB1 & 0x00ff00ff) - (ARGB2 & 0x00ff00ff))* alpha) >>> 8 ) + ARGB2) & (0xff<<16|0xff);
	}

	/*
	 * Multiplies all four channels of ARGB by alpha / 256.
	 */
	private static final int scalePixelAlpha(int ARGB, int alpha)
	{
		return  ((((ARGB & 0x00ff00ff) * alpha)>>8) & 0x00ff00ff) |
			((((ARGB>>8) & 0x00ff00ff) * alpha) & ~0x00ff00ff);
	}


	public void drawTiledWfImage(WfImage src, double x, double y, double width, double height, double opacity)
	{
		drawRegion(src, x, y, x + width, y + height, 0, 0, width, height, opacity, true);
	}


	/*
	 * Blends a scaled region of the Wf image src into the destination.
	 * @param src the source image as an Wf image.
	 * @param dx1 destination top-left x
	 * @param dy1 destination top-left y
	 * @param dx2 destination bottom-right x
	 * @param dy2 destination bottom-right y
	 * @param sx1,sy1, sx2, sy2 source rectangle corners in src image.
	 * @param opacity the opacity in percent.
	 */
	public void drawWfImage(WfImage src, double dx1, double dy1, double dx2, double dy2, double sx1, double sy1, double sx2, double sy2, double opacity)
	{
		drawRegion(src, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, opacity, false);
	}


	private void drawRegion(WfImage src, double dx1, double dy1, double dx2, double dy2, double sx1, double sy1, double sx2, double sy2, double opacity, boolean tiled)
	{
		// cut the source rectangle to the image, adjusting the destination accordingly
		if (!tiled)
		{
			if (sx1 < 0)
			{
				dx1 -= sx1 * ((dx2 - dx1) / (sx2 - sx1));
				sx1 = 0;
			}
			if (sx2 > src.getWidth())
			{
				dx2 -= (sx2 - src.getWidth()) * ((dx2 - dx1) / (sx2 - sx1));
				sx2 = src.getWidth();
			}
			if (sy1 < 0)
			{
				dy1 -= sy1 * ((dy2 - dy1) / (sy2 - sy1));
				sy1 = 0;
			}
			if (sy2 > src.getHeight())
			{
				dy2 -= (sy2 - src.getHeight()) * ((dy2 - dy1) / (sy2 - sy1));
				sy2 = src.getHeight();
			}
		}

		boolean fractional = false;

		// rotation, scaling, fractional coordinates and tiling need the general renderer
		if (targetRect.getAngle() != 0.0) {fractional = true;}
		if (dx2 - dx1 != sx2 - sx1 || dy2 - dy1 != sy2 - sy1) {fractional = true;}
		if (isFractional(dx1) || isFractional(dy1) || isFractional(dx2) || isFractional(dy2) || isFractional(sx1) || isFractional(sy1) || isFractional(sx2) || isFractional(sy2)) {fractional = true;}
		if (tiled) {fractional = true;}

		Rectangle clip;
		Enumeration clipEnum = clipRects.elements();
		while (clipEnum.hasMoreElements())
		{
			clip = (Rectangle)clipEnum.nextElement();
			if (!clip.isEmpty())
			{
				if (fractional) { drawRotatedImage(src, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, targetRect.getAngle(), clip, opacity); }
				else            { drawScaledImage(src, (int)dx1, (int)dy1, (int)dx2, (int)dy2, (int)sx1, (int)sy1, (int)sx2, (int)sy2, clip, opacity); }
			}
		}
	}


	private boolean isFractional(double d)
	{
		return Math.floor(d) != d;
	}


	private void drawRotatedImage(WfImage src, double dx1, double dy1, double dx2, double dy2, double sx1, double sy1, double sx2, double sy2, double rotation, Rectangle clip, double opacity)
	{
		int[] src_texels = src.getSharedPixels();
		int src_width = src.getWidth();
		boolean prePremultiplied = src.getImageType() == WfImage._TYPE_INT_ARGB_PRE;
		boolean discardAlpha = src.getImageType() == WfImage.TYPE_INT_RGB;
		double destX = targetRect.getIntBounds().x + offset.x + dx1;
		double destY = targetRect.getIntBounds().y + offset.y + dy1;

		Rectangle dest = new Rectangle(0, 0, image.getWidth(), image.getHeight());

		int scaledAlpha = (int) (2.56 * this.opacity * opacity / 100); //try preserve the opacity level
		if (scaledAlpha <= 0) {return;}

		if (edgeXs == null) {edgeXs = new double[4]; edgeYs = new double[4];}

		// with anti-aliasing the source row is tracked in 16.16 fixed point
		int src_texels_length = antiAlias ? src_texels.length / src_width << 16 : src_texels.length;

		int[] dib_texels = this.image.getSharedPixels();

		double pixelOffset = antiAlias ? .25 : .5;

		edgeXs[0] = edgeXs[3] = destX;
		edgeXs[1] = edgeXs[2] = destX + (dx2 - dx1);
		edgeYs[0] = edgeYs[1] = destY;
		edgeYs[2] = edgeYs[3] = destY + (dy2 - dy1);

		boolean rightOfClipLeft = false;
		boolean leftOfClipRight = false;
		double yMinf = 1e20d;
		double yMaxf = -1e20d;
		int topCorner = -1;
		int bottomCorner = -1;
		double sa = Math.sin(-rotation);
		double ca = Math.cos(-rotation);

		for (int p = 0; p < edgeXs.length; p++)
		{
			// rotation center is the center of the rectangle we are drawing to
			double dxCtr = destX + (dx2 - dx1)/2d;
			double dyCtr = destY + (dy2 - dy1)/2d;

			// translate to rotation center
			edgeXs[p] -= dxCtr;
			edgeYs[p] -= dyCtr;

			// rotate and translate back
			double dxd = dxCtr + (edgeXs[p] * ca - edgeYs[p] * sa - pixelOffset);
			double dyd = dyCtr + (edgeXs[p] * sa + edgeYs[p] * ca - pixelOffset);
			edgeXs[p] = dxd;
			edgeYs[p] = dyd;

			if (dxd >= clip.x) rightOfClipLeft = true;
			if (dxd < clip.x + clip.width) leftOfClipRight = true;
			if (dyd < yMinf) { yMinf = dyd; topCorner = p; }
			if (dyd > yMaxf) { yMaxf = dyd;  bottomCorner = p; }
		}

		if (yMinf >= clip.y+clip.height) return;
		if (clip.y < 0) return;
		if (!rightOfClipLeft) return;
		if (!leftOfClipRight) return;

		double dx = pixelOffset - (destX + (dx2 - dx1)/2d);
		double dy = pixelOffset - (destY + (dy2 - dy1)/2d);

		// source steps per destination pixel in 16.16 fixed point
		double dudxd = 65536.0 * (sx2 - sx1) / (dx2 - dx1);
		double dvdyd = 65536.0 * (sy2 - sy1) / (dy2 - dy1);

		int dudx = (int) (ca * dudxd);
		int dudy = (int) (sa * dudxd);
		int dvdx = (int) (-sa * dvdyd);
		int dvdy = (int) (ca * dvdyd);

		// source position of the destination origin, rotated around the rectangle's center
		int startU = (int) (65536.0 * ((sx1 + sx2) / 2.0) + dx * dudx + dy * dudy);
		int startV = (int) (65536.0 * ((sy1 + sy2) / 2.0) + dx * dvdx + dy * dvdy);

		if (antiAlias)
		{
			// two sub pixels per destination pixel
			dudx /= 2;
			dvdx /= 2;
		}

		double y = (int) yMinf;
		double endScan = 1 + (int) yMaxf;
		if (y < clip.y) {y = clip.y;}
		int dib_offset = dest.width * (int) y;
		int maxX = clip.x + clip.width;
		if (endScan > clip.y + clip.height) {endScan = clip.y + clip.height;}

		double loff = pixelOffset / 2.0;

		// loop round scanning lines.
		int scansize = antiAlias ? 2 : 1;
		while (y < endScan)
		{
			// 2000 is outside, giving an empty span
			int startX0 = 2000, endX0 = 0, startX1 = 2000, endX1 = 0;

			double edge1Xd = edgeX(topCorner, bottomCorner, y, true) * scansize;
			double edge1Xi = edgeX(topCorner, bottomCorner, y, false) * scansize;

			if (edge1Xi - edge1Xd > 0.0 && edge1Xd < maxX * scansize && edge1Xi > clip.x * scansize)
			{
				startX0 = edge1Xd < clip.x * scansize ? clip.x * scansize : 1 + (int) edge1Xd;
				endX0 = 1 + (int) edge1Xi;

				// smoothing
				if (startX0 - edge1Xd < loff) startX0++;
				if (endX0 - edge1Xi > 1.0 - loff) endX0--;
			}

			int u = (int) (startU + dudx * startX0 + dudy * y);
			int v = (int) (startV + dvdx * startX0 + dvdy * y);

			if (!antiAlias)
			{
				if (endX0 > maxX) endX0 = maxX;
				int s = startX0 + dib_offset;
				int endS = endX0 + dib_offset;

				// the source row is stepped in whole rows plus an accumulated fraction
				int fracACC = (v & 0xffff) == 0 ? 0 : (v & 0xffff) - 65536;
				int fracINCR = dvdx & 0xffff;
				int columnNo = (v >> 16) * src_width;
				int nTexelsPerColumn = (dvdx >> 16) * src_width;
				s--;
				int uLimit = src_width << 16;
				while (++s < endS)
				{
					if (u >= uLimit || u < 0) {u = (u + uLimit) % uLimit;}
					if (columnNo >= src_texels_length || columnNo < 0) {columnNo = (columnNo + src_texels_length) % src_texels_length;}

					int col_0 = prePremultiplied && scaledAlpha < 256 ? scalePixelAlpha(src_texels[(u >> 16) + columnNo], scaledAlpha) : src_texels[(u >> 16) + columnNo];
					if (discardAlpha) {col_0 |= 0xff000000;}

					int Alpha = !prePremultiplied && scaledAlpha < 256 ? (col_0 >>> 24) * scaledAlpha >> 8 : col_0 >>> 24;
					if (Alpha < 255)
					{
						if (Alpha > 0)
						{
							dib_texels[s] = prePremultiplied ? scalePixelAlpha(dib_texels[s], 256 - Alpha) + col_0 : blendPixel(Alpha, col_0 | 0xff000000, dib_texels[s]);
						}
					}
					else
					{
						dib_texels[s] = col_0;
					}

					u += dudx;
					columnNo += nTexelsPerColumn;
					if ((fracACC += fracINCR) > 0)
					{
						fracACC -= 65536;
						columnNo += uLimit >> 16;
					}
				}
				src_width = uLimit >> 16;
			}
			else
			{
				// second sample row half a pixel lower
				double y2 = y + 0.5;
				double edge2Xd = edgeX(topCorner, bottomCorner, y2, true) * scansize;
				double edge2Xi = edgeX(topCorner, bottomCorner, y2, false) * scansize;

				if (edge2Xi - edge2Xd > 0.0 && edge2Xd < maxX * scansize && edge2Xi > clip.x * scansize)
				{
					startX1 = edge2Xd < clip.x * scansize ? clip.x * scansize : 1 + (int) edge2Xd;
					endX1 = 1 + (int) edge2Xi;
					if (startX1 - edge2Xd < loff) startX1++;
					if (endX1 - edge2Xi > 1.0 - loff) endX1--;
				}

				int u1 = (int) (startU + dudx * startX1 + dudy * y2);
				int v1 = (int) (startV + dvdx * startX1 + dvdy * y2);

				int first = startX0 < startX1 ? startX0 : startX1;
				int last = endX0 > endX1 ? endX0 : endX1;
				int sub = first >> 1 << 1;
				if (last % 2 == 1) {last = 1 + (last >> 1) << 1;}
				if (last > maxX << 1) {last = maxX << 1;}

				int sum = 0;
				boolean firstHalf = true;
				y = y2 - 0.5;

				// each destination pixel averages two sub pixels of both sample rows
				for (; sub < last; sub++)
				{
					int dibColor = dib_texels[(sub >> 1) + dib_offset];
					int col_0;
					if (startX0 <= sub && sub < endX0)
					{
						if (u >= src_width << 16 || u < 0) {u = (u + (src_width << 16)) % (src_width << 16);}
						if (v >= src_texels_length || v < 0) {v = (v + src_texels_length) % src_texels_length;}

						int texel = prePremultiplied && scaledAlpha < 256 ? scalePixelAlpha(src_texels[(u >> 16) + (v >> 16) * src_width], scaledAlpha)
								: src_texels[(u >> 16) + (v >> 16) * src_width];
						if (discardAlpha) {texel |= 0xff000000;}

						int Alpha = !prePremultiplied && scaledAlpha < 256 ? (texel >>> 24) * scaledAlpha >> 8 : texel >>> 24;
						if (Alpha == 0)
						{
							col_0 = dibColor;
						}
						else
						{
							col_0 = texel;
							if (Alpha < 255)
							{
								col_0 = prePremultiplied ? scalePixelAlpha(dibColor, 256 - Alpha) + texel : blendPixel(Alpha, col_0 | 0xff000000, dibColor);
							}
						}
						u += dudx;
						v += dvdx;
					}
					else
					{
						col_0 = dibColor;
					}

					if (startX1 <= sub && sub < endX1)
					{
						if (u1 >= src_width << 16 || u1 < 0) {u1 = (u1 + (src_width << 16)) % (src_width << 16);}
						if (v1 >= src_texels_length || v1 < 0) {v1 = (v1 + src_texels_length) % src_texels_length;}

						int texel = prePremultiplied && scaledAlpha < 256 ? scalePixelAlpha(src_texels[(u1 >> 16) + (v1 >> 16) * src_width], scaledAlpha)
								: src_texels[(u1 >> 16) + (v1 >> 16) * src_width];
						if (discardAlpha) {texel |= 0xff000000;}

						int Alpha = !prePremultiplied && scaledAlpha < 256 ? (texel >>> 24) * scaledAlpha >> 8 : texel >>> 24;
						int col_1;
						if (Alpha == 0)
						{
							col_1 = dibColor;
						}
						else
						{
							col_1 = texel;
							if (Alpha < 255)
							{
								col_1 = prePremultiplied ? scalePixelAlpha(dibColor, 256 - Alpha) + texel : blendPixel(Alpha, col_1 | 0xff000000, dibColor);
							}
						}
						sum += (((col_0 & 0xfefefeff) >>> 1) + ((col_1 & 0xfefefeff) >>> 1) & 0xfefefeff) >>> 1;
						u1 += dudx;
						v1 += dvdx;
					}
					else
					{
						sum += (((col_0 & 0xfefefeff) >>> 1) + ((dibColor & 0xfefefeff) >>> 1) & 0xfefefeff) >>> 1;
					}

					if (firstHalf)
					{
						firstHalf = false;
					}
					else
					{
						dib_texels[(sub >> 1) + dib_offset] = sum;
						sum = 0;
						firstHalf = true;
					}
				}
			}
			y += 1.0;
			dib_offset += dest.width;
		}
	}


	// Returns the x coordinate where the left (left == true) or right edge of the rotated
	// rectangle crosses the height f; outside the rectangle an empty span is returned.
	private double edgeX(int topCorner, int bottomCorner, double f, boolean left)
	{
		if (f < edgeYs[topCorner]) return left ? 2000d : 0d;
		if (f > edgeYs[bottomCorner]) return left ? 2000d : 0d;

		int i = topCorner;
		int prev;
		int par  = left ? 3 : 1;
		do
		{
			prev = i;
			i = (i + par) % 4;
		}
		while (f > edgeYs[i]);

		return edgeXs[prev] + (f - edgeYs[prev]) / (edgeYs[i] - edgeYs[prev]) * (edgeXs[i] - edgeXs[prev]);
	}


	/*
	 * A convenience method that calls drawWfImage with source rectangle 0,0 width,height.
	 */
	public void drawWfImage(WfImage src, double x, double y)
	{
		drawWfImage(src,x,y, x+src.getWidth(), y+src.getHeight(), 0,0,src.getWidth(), src.getHeight(), 100.d);
	}


	/*
	 * Draws the whole image scaled into the given rectangle.
	 */
	public void drawWfImage(WfImage src, double x, double y, double width, double height)
	{
		drawWfImage(src, x, y, x + width, y + height, 0,0,src.getWidth(), src.getHeight(), 100);
	}


	/*
	 * Blends a region of the Wf image src into the destination without rotation.
	 * Rows are scaled, columns are copied one to one.
	 * @param src the source image as an Wf image.
	 * @param dx1 destination top-left x
	 * @param dy1 destination top-left y
	 * @param dx2 destination bottom-right x
	 * @param dy2 destination bottom-right y
	 * @param sx,sy, sx2, sy2 source rectangle corners in src image.
	 * @param rectNeeded the clip rectangle.
	 * @param opacity the opacity in percent.
	 */
	private void drawScaledImage(WfImage src, int dx1, int dy1, int dx2, int dy2, int sx, int sy, int sx2, int sy2, Rectangle rectNeeded, double opacity)
	{
		int[] src_texels = src.getSharedPixels();
		int src_width = src.getWidth();

		int scaledAlpha = (int) (2.56 * this.opacity * opacity / 100); //try preserve the opacity level
		if (scaledAlpha <= 0) {return;}

		// get the destination rectangle.
		Rectangle target = new Rectangle(targetRect.getIntBounds().x + offset.x + dx1, targetRect.getIntBounds().y + offset.y + dy1, dx2 - dx1, dy2 - dy1);

		// clip the destination rectangle.
		Rectangle dest = rectNeeded.intersection(target);

		// none of our rectangle to draw to.
		if (dest.isEmpty()) {return;}

		int[] dib_texels = this.image.getSharedPixels();
		int src_height = src.getHeight();
		int col_0, Alpha;

		for (int y = dest.y; y < dest.y + dest.height; y++)
		{
			int dib_offset = dest.x + y * image.getWidth();

			int endx = dib_offset + dest.width;

			int s = sx + dest.x - target.x + (sy + (y - target.y) * (sy2 - sy) / target.height) % src_height * src_width;

			if (src.getImageType() == WfImage.TYPE_INT_RGB)
			{
				// alpha of the source is ignored
				if (scaledAlpha >= 255)
				{
					while (dib_offset < endx)
					{
						dib_texels[dib_offset] = src_texels[s] | 0xff000000;
						dib_offset++;
						s++;
					}
				}
				else
				{
					while (dib_offset < endx)
					{
						dib_texels[dib_offset] = blendPixel(scaledAlpha, src_texels[s] | 0xff000000, dib_texels[dib_offset]);
						dib_offset++;
						s++;
					}
				}
			}
			else if (src.getImageType() == WfImage.TYPE_INT_ARGB)
			{
				if (scaledAlpha > 255)
				{
					while (dib_offset < endx)
					{
						col_0 = src_texels[s];
						if (col_0 >>> 24 == 255) {dib_texels[dib_offset] = col_0;}
						else if (col_0 >>> 24 > 0) {dib_texels[dib_offset] = blendPixel(col_0 >>> 24, col_0 | 0xff000000, dib_texels[dib_offset]);}
						dib_offset++;
						s++;
					}
				}
				else
				{
					if (src.getImageType() == WfImage.TYPE_INT_ARGB)
					{
						while (dib_offset < endx)
						{
							col_0 = src_texels[s];
							Alpha = (col_0 >>> 24) * scaledAlpha >> 8;
							if (Alpha > 0) { dib_texels[dib_offset] = blendPixel(Alpha, col_0 | 0xff000000, dib_texels[dib_offset]); }
							dib_offset++;
							s++;
						}
					}
				}
			}
			else // premultiplied alpha
			{
				if (scaledAlpha > 255)
				{
					while (dib_offset < endx)
					{
						col_0 = src_texels[s];
						if (col_0 >>> 24 == 255) { dib_texels[dib_offset] = col_0; }
						else if (col_0 >>> 24 > 0)
						{
							dib_texels[dib_offset] = scalePixelAlpha(dib_texels[dib_offset], 256 - (col_0 >>> 24)) + col_0;
						}
						dib_offset++;
						s++;
					}
				}
				else
				{
					while (dib_offset < endx)
					{
						col_0 = scalePixelAlpha(src_texels[s], scaledAlpha);
						if (col_0 >>> 24 > 0)
						{
							dib_texels[dib_offset] = scalePixelAlpha(dib_texels[dib_offset], 256 - (col_0 >>> 24)) + col_0;
						}
						dib_offset++;
						s++;
					}
				}
			}
		}
	}


	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 * @param name the class name
	 * @return the class
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Finds the public method whose parameter types accept the given argument types,
	 * e.g. setClip(Shape) for a Rectangle.
	 */
	private static Method findMethod(Class c, String name, Class[] params) throws NoSuchMethodException
	{
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals(name) || types.length != params.length) continue;
			int j = 0;
			while (j < types.length && types[j].isAssignableFrom(params[j])) j++;
			if (j == types.length) return methods[i];
		}
		throw new NoSuchMethodException(name);
	}

	/** Decodes an obfuscated string. */
	private static String decodeString(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0, len = chars.length; i < len; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 53;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}

}
