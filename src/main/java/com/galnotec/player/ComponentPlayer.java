/*
 * An AWT container that hosts a core engine loaded by class name and draws its pixel output scaled
 * to fit while keeping the aspect ratio. The constructor resolves a base URL, loads a properties
 * resource into parameters, and then calls init, which reads the source resolution, waits for the
 * loading-screen images and creates the core. start() spawns a thread running run(), which
 * downloads a data file, raises loadProgress as bytes arrive and then calls core.init.
 * _setDisplayData supplies the pixel array and _updateDisplay supplies dirty rectangles; paint
 * switches from the loading screen to the scaled display image once data is ready. Mouse positions
 * are mapped back to source coordinates, and stop() clears both core and thread, which the
 * download loop polls.
 */
package com.galnotec.player;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ComponentPlayer extends Container implements Display,
		Runnable, ActionListener, ComponentListener {
	
	protected CoreBase core;
	private Thread thread;
	/**
	 * totalBytes starts at 1,000,000,000 and is replaced in run() by the connection's content
	 * length; loadProgress is the percentage that paint uses to size the progress overlay or bar.
	 */
	private int loadProgress, totalBytes = 1*10*100*1000*1000, sourceWidth,
			sourceHeight;
	private Image backgroundImage, progressImage, bufferImage; 
	private URL baseUrl;
	public static File TMPFILES_FOLDER = null;
	private PopupMenu popupMenu;
	private Properties parameters;
	private JLabel statusLabel;
	private File browserFile;
	public String infoTxt;
	private MemoryImageSource imageSource;
	private Dimension lastSize;
	/**
	 * displayRect is the letterboxed drawing area in component coordinates, recomputed on size
	 * changes; baseRect keeps the first such rectangle and is not reassigned afterwards.
	 */
	private Rectangle displayRect, baseRect;
	/**
	 * dataReady is set when a new pixel source arrives and cleared by the next _updateDisplay,
	 * which is also when the loading images are released.
	 */
	private boolean escExitEnabled = false, dataReady;
	/**
	 * Paint gives shownImage priority over both the loading screen and displayImage.
	 */
	private Image displayImage, shownImage;
	private ActionListener actionListener;
	private PropertyChangeListener propertyListener;

	public ComponentPlayer() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		addComponentListener(this);

		// baseUrl has no initializer, so this test always passes here; the base comes either from
		// the class's own resource location or from TMPFILES_FOLDER.
		if (baseUrl == null)
			if (TMPFILES_FOLDER == null) {
				String resourcePath = "" + getClass().getName().replace('.', '/') + xorDecode("");
				String base = getClass().getResource(resourcePath).toExternalForm();
				// Cuts the resource URL at the offset where resourcePath begins, plus one
				// character, so that later relative URLs resolve against that prefix.
				String relBase = base.substring(0, base.indexOf(resourcePath) + 1);

				try {
					baseUrl = new URL(relBase);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				try {
					baseUrl = TMPFILES_FOLDER.toURL();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		parameters = new Properties();
		// If this resource cannot be read, parameters stays empty, getParameter returns null, and
		// init's Integer.parseInt calls then throw.
		try (InputStream in = new URL(baseUrl, xorDecode("")).openStream()) {
			parameters.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// init needs the parameters loaded above; the wait cursor is reset only after init,
		// including its image waits, has returned.
		init();
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public Image _createImage(int w, int h) {
		return createImage(w, h);
	}

	public Core getCore() {
		return (Core) core;
	}

	public Rectangle _getDisplayRect() {
		return displayRect;
	}

	public PopupMenu getPopupMenu() {
		return popupMenu;
	}

	/**
	 * Returns null when either size parameter is missing or not an integer.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = null;
		try {
			int width = Integer.parseInt(getParameter(xorDecode("")));
			int height = Integer.parseInt(getParameter(xorDecode("")));
			dim = new Dimension(width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dim;
	}

	public void setBar(JLabel f) {
		statusLabel = f;
	}

	public void showStatus(String s) {
		if (statusLabel != null)
			statusLabel.setText(s);
	}

	public String getParameter(String s) {
		return parameters.getProperty(s);
	}

	public void setBrowser(File f) {
		browserFile = f;
	}

	/**
	 * Spaces are replaced first, and a configured browser executable takes precedence; otherwise a
	 * system property prefix selects a reflective call or a shell command, and failing both, each
	 * candidate is probed and the first whose probe exits with 0 is launched.
	 */
	public void showDocument(URL url, String target) {
		String s = url.toExternalForm().replaceAll(" ", xorDecode(""));
		// With browserFile set, the method returns whether or not exec succeeds, so the other
		// strategies are never tried.
		if (browserFile != null)
			try {
				Runtime.getRuntime().exec(browserFile.getAbsolutePath() + " "
						+ s);

				return;
			} catch (Exception e) {
				e.printStackTrace();

				return;
			}
		// A null property throws on startsWith below, and that exception ends in the error dialog.
		String prop = System.getProperty(xorDecode(""));
		try {
			if (prop.startsWith(xorDecode(""))) {
				Class.forName(xorDecode("")).getDeclaredMethod(xorDecode(""), new Class[] { loadClass(xorDecode("")) }).invoke(
						null, new Object[] { url.toExternalForm() });

				return;
			}

			if (prop.startsWith(xorDecode(""))) {
				Runtime.getRuntime().exec(xorDecode("") + url.toExternalForm());
				return;
			}
			boolean found = false;
			String[] browsers = { xorDecode(""), xorDecode(""), xorDecode(""),
					xorDecode(""), xorDecode(""), xorDecode(""),
					xorDecode(""), xorDecode(""), xorDecode("") };

			// Once found is true, the remaining iterations probe nothing more.
			for (int count = 0; count < browsers.length; count++) {
				String browser = browsers[count];
				if (!found) {
					int exitValue = Runtime.getRuntime().exec(
							new String[] { xorDecode(""), browser }).waitFor();
					found = exitValue == 0;
					if (found) {
						Runtime.getRuntime().exec(
								new String[] { browser, url.toExternalForm() });
					}
				}
			}
			if (!found) {
				// This is reached only when every probe failed; the candidate list goes into the
				// dialog message.
				throw new Exception(Arrays.toString(browsers));
			}
		} catch (Exception err) {
			JOptionPane.showMessageDialog(null, xorDecode("")
							+ err.toString());
		}
	}

	public Container getAwtContainer() {
		return this;
	}

	/**
	 * Repaints only when the value actually changes.
	 */
	public void _setProgress(int i) {
		if (loadProgress != i) {
			loadProgress = i;
			repaint();
		}
	}

	public void enableEscExit() {
		escExitEnabled = true;
	}

	public void init() {
		setLayout(null);
		// Enabling these masks routes key and mouse events to the process overrides even with no
		// listeners registered.
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
				| AWTEvent.MOUSE_MOTION_EVENT_MASK);

		popupMenu = new PopupMenu();
		MenuItem itemAbout = new MenuItem(xorDecode(""));
		itemAbout.addActionListener(this);
		popupMenu.add(itemAbout);
		add(popupMenu);

		// The source resolution drives the scaling, the mouse mapping and the loading buffer's
		// size; missing values throw here and abort construction.
		sourceWidth = Integer.parseInt(getParameter(xorDecode("")));
		sourceHeight = Integer.parseInt(getParameter(xorDecode("")));
		bufferImage = new BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_RGB);
		
		try {
			backgroundImage = getImage(xorDecode(""));
			progressImage = getImage(xorDecode(""));
			MediaTracker m = new MediaTracker(this);
			m.addImage(backgroundImage, 0);
			m.addImage(progressImage, 1);
			// Blocks the constructing thread until both images finish; any failure is ignored.
			m.waitForAll();
		} catch (Exception e) {
		
		}
		
		try {
			// If the class cannot be loaded or instantiated, core stays null; the event handlers
			// check for that.
			core = (CoreBase) Class.forName(
					xorDecode(""))
					.newInstance();
		
		} catch (Exception e) {
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void addDebugListener(Component awtComponent) {
		((Core) core).awtComponent = awtComponent;
	}

	/**
	 * Work is done only when the size differs from lastSize. Example: an 800x600 source in a
	 * 1000x600 component gives ratio min(1.25, 1.0) = 1.0, dx = 800, dy = 600, and displayRect
	 * (100, 0, 800, 600).
	 */
	private void recalculateLayout() {
		Dimension newSize = getSize();
		if ((lastSize == null) || (newSize.width != lastSize.width)
				|| (newSize.height != lastSize.height)) {
			lastSize = newSize;

			double ratio = Math.min((double) newSize.width / sourceWidth, (double) newSize.height
					/ sourceHeight);

			int dx = (int) (sourceWidth * ratio);
			int dy = (int) (sourceHeight * ratio);

			displayRect = new Rectangle((newSize.width - dx) / 2,
					(newSize.height - dy) / 2, dx, dy);
			if (baseRect == null)
				baseRect = new Rectangle((newSize.width - dx) / 2,
						(newSize.height - dy) / 2 , dx, dy);
		}
	}

	public Image getImage(URL url) {
		try {
			MediaTracker m = new MediaTracker(this);
			Image img = Toolkit.getDefaultToolkit().getImage(url);
			m.addImage(img, 0);
			m.waitForAll();

			return img;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}
	
	/**
	 * Tries the classpath resource first, sizing the buffer from available(); on any exception it
	 * falls back to loading relative to baseUrl.
	 */
	public Image getImage(String url) {
		try {
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream(url));
			byte[] imgBuf = new byte[dis.available()];
			dis.readFully(imgBuf);
			dis.close();
			return Toolkit.getDefaultToolkit().createImage(imgBuf);

		} catch (Exception e) {
			try {
				// Unlike getImage(URL), this fallback does not wait for the image to finish
				// loading.
				return Toolkit.getDefaultToolkit().getImage(new URL(baseUrl,url));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Reads in 2 KB chunks. If stop() clears thread mid-download, the loop returns without calling
	 * core.init. Example: 524288 of 1048576 bytes gives loadProgress 75*524288/1048576 = 37.
	 */
	public void run() {
		byte[] ba = null;
		try {
			byte[] buf = new byte[2048];
			URLConnection uc = new URL(baseUrl, xorDecode("")).openConnection();
			// getContentLength returns -1 when the length is unknown; the guard below then leaves
			// loadProgress unchanged.
			totalBytes = uc.getContentLength();
			InputStream is = uc.getInputStream();
			int n;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				while ((n = is.read(buf, 0, buf.length)) != -1) {
					if (thread == null) {
						return;
					}
					baos.write(buf, 0, n);
					if (totalBytes > 0)
						loadProgress = 75 * baos.size() / totalBytes;
					repaint();
				}
			} finally {
				is.close();
			}
			ba = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// core.init still runs after a failed download, receiving an empty vector.
		try {
			Vector<byte[]> v = new Vector<byte[]>();
			if (ba != null) {
				v.addElement(ba);
			}

			core.init(v, getSize().width, getSize().height, baseUrl, this, true);

			// If thread was cleared while core.init ran, stop() runs again to clear core and
			// thread.
			if (thread == null) {
				stop();
			}

		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		thread = null;
	}

	/**
	 * Centres the image in lastSize and clips so that only its left percent shows. Example: a
	 * 200-wide image at 40% in a 600-wide area gives x = 200 and clip width 200 + 80 = 280.
	 * clipRect intersects with any earlier clip on g, so the full-width call must come first.
	 */
	private void drawImagePercent(Graphics g, Image image, int percent) {
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		int x = (lastSize.width - width) / 2, y = (lastSize.height - height) / 2;
		g.clipRect(0, 0, x + (width * percent / 100), y + height);
		g.drawImage(image, x, y, null);

    }
	public void _showImage(Image img) {
		shownImage = img;
		repaint();
	}

	public void _setDisplayData(int[] buffer, int width, int height) {
		// The buffer is used directly with a scan width equal to width; with setAnimated, later
		// writes to it appear after newPixels.
		imageSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), buffer, 0, width);
		imageSource.setAnimated(true);
		dataReady = true;
		displayImage = createImage(imageSource);
	}

	public void _updateDisplay(Vector updates) {
		// The first update after new data drops the loading images and the wait cursor, so paint
		// falls through to displayImage.
		if (dataReady) {
			shownImage = null;
			bufferImage = null;
			dataReady = false;
			if (progressImage != null) {
				progressImage.flush();
				progressImage = null;
			}
			if (backgroundImage != null) {
				backgroundImage.flush();
				backgroundImage = null;
			}
			setCursor(null);
		}
		recalculateLayout();
		int n = updates.size();
		for (int i = 0; i < n; i++) {
			Rectangle r = (Rectangle) updates.elementAt(i);
			imageSource.newPixels(r.x, r.y, r.width, r.height);
		}
		// Each rectangle is scaled into displayRect and widened to whole pixels. Example: factor
		// 1.25, r.x = 3, r.width = 10, displayRect.x = 100 gives xx = 103.75, fx = 103, ww = 12.5,
		// difx = ceil(0.75 + 0.5) = 2, so the repaint spans 103 to 117.
		for (int i = 0; i < n; i++) {
			Rectangle r = (Rectangle) updates.elementAt(i);
			imageSource.newPixels(r.x, r.y, r.width, r.height);
			// One factor serves both axes because recalculateLayout keeps the source aspect ratio.
			double factor = (double) displayRect.width / sourceWidth;
			double xx = displayRect.x + factor * r.x;
			double yy = displayRect.y + factor * r.y;
			double ww = factor * r.width;
			double hh = factor * r.height;
			int fx = (int) xx;
			int fy = (int) yy;
			int difx = (int) Math.ceil(xx - fx + (ww - (int) ww));
			int dify = (int) Math.ceil(yy - fy + (hh - (int) hh));
			repaint(fx, fy, difx + (int) ww, dify + (int) hh);
		}
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public void paint(Graphics g) {
		if (g != null) {
			recalculateLayout();
			if (shownImage != null) {
				drawImagePercent(g, shownImage, 100);
			}
			else if (bufferImage != null) {
				Graphics bg = bufferImage.getGraphics();
				bg.setColor(Color.white);
				bg.fillRect(0, 0, lastSize.width, lastSize.height);
				// When the background fits, it is drawn with the progress image over it. Otherwise
				// a 3-pixel grey bar is drawn; for example, width 800 at 50% gives 400 pixels.
				if ((backgroundImage.getWidth(this) <= lastSize.width)
						&& (backgroundImage.getHeight(this) <= lastSize.height)) {
					drawImagePercent(bg, backgroundImage, 100);
					drawImagePercent(bg, progressImage, (loadProgress));
				} else {
					bg.setColor(Color.lightGray);
					bg.fillRect(0, 0, lastSize.width * (loadProgress)
							/ 100, 3);
				}
				g.drawImage(bufferImage, 0, 0, null);
				bg.dispose();
			} else if (displayImage != null) {
				synchronized (this) {
					g.drawImage(displayImage, displayRect.x, displayRect.y,
							displayRect.width, displayRect.height, null);
				}
			}
		}
	}

	/**
	 * A second call finds core null and only clears thread again; clearing thread also makes run()
	 * return at its next chunk.
	 */
	public void stop() {
        if (core != null) {
            core.stop();
            core = null;
        }
        thread = null;
	}

	public void start() {
		thread = new Thread(this, xorDecode(""));
		thread.start();
	}

	public void actionPerformed(ActionEvent ev) {

		try {
			// Errors from building or opening the URL are ignored.
			showDocument(new URL(xorDecode("")),xorDecode(""));
		} catch (Exception e) {
		}
	}

	public void processKeyEvent(KeyEvent ev) {
		// With Escape exit enabled, Escape ends the JVM before the core sees the key.
		if (escExitEnabled) {
			int code = ev.getKeyCode();
			if (code == KeyEvent.VK_ESCAPE) {
				System.exit(0);
			}
		}
		if (core != null) {
			core.handleKeyEvent(ev);
		}
		super.processKeyEvent(ev);
	}

	/**
	 * Inverts the layout mapping. Example: displayRect (100, 0, 800, 600) with an 800x600 source
	 * maps x = 500 to (500 - 100) * 800 / 800 = 400.
	 */
	private Point toSourcePoint(int x, int y) {
		x = (x - displayRect.x) * sourceWidth / displayRect.width;
		y = (y - displayRect.y) * sourceHeight / displayRect.height;
		return new java.awt.Point(x, y);
	}

	public void _decidePopup(MouseEvent ev) {

		// The popup shows only for an unconsumed platform popup trigger, when the named parameter
		// is absent and the menu is enabled.
		if (!ev.isConsumed()) {
			String csm = getParameter(xorDecode(""));
			if (ev.isPopupTrigger() && (csm == null) && popupMenu.isEnabled()) {
				popupMenu.show(this, ev.getX(), ev.getY());
			}
		}
	}

	public void processMouseEvent(MouseEvent ev) {
		_decidePopup(ev);

		super.processMouseEvent(ev);
	}

	public void processMouseMotionEvent(MouseEvent ev) {
		// displayRect stays null until the first layout pass.
		if (displayRect != null && core != null) {
			Point pnt = toSourcePoint(ev.getX(), ev.getY());
			core.setMousePosition(pnt.x, pnt.y);
		}
		super.processMouseMotionEvent(ev);
	}

	public void send(String key, String value) {
		if (core != null)
			core.sendMessage(key, value);
	}

	protected void notifyPropertyChange(String propName, Object oldVal,
			Object newVal) {
		firePropertyChange(propName, oldVal, newVal);
	}

	public void processActionEvent(ActionEvent e) {
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
	}

	public synchronized void addActionListener(ActionListener l) {
		// AWTEventMulticaster chains listeners, so processActionEvent reaches every registered
		// one.
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}
	public void componentResized(ComponentEvent ee) {
		// Only the core is notified; displayRect is recomputed lazily on the next paint or display
		// update.
		if (core != null)
			core.layoutChanged();
		
	}

	public void componentMoved(ComponentEvent ee) {
	}

	public void componentShown(ComponentEvent ee) {
	}

	public void componentHidden(ComponentEvent ee) {
	}

	/**
	 * Turns the checked exception into an error, so callers need no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String xorDecode(String s) {
		char[] ca = s.toCharArray();
		int length = ca.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 24;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 64;
				break;
			}
			ca[i] ^= key;
		}
		return new String(ca);
	}
}
