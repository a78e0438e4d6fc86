/*
 * Shows a loading screen, fetches a list of data files (with a byte cache shared by all
 * instances), then builds a core object by reflection and hands it the data and this applet as its
 * display. start runs wfinit once and spawns a loader thread. run tells the loader thread apart
 * from a notifier thread by name. The notifier wakes a shared monitor every 200 ms, which
 * isLoadSlow uses to time waits. After the core calls _setDisplayData and then _updateDisplay,
 * paint drops the loading images and draws the core's pixel image, while input and resize events
 * go to the core.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class AppletPlayer extends Applet
    implements Display, Runnable, ActionListener, ComponentListener
{
  /**
   * Set by the loader thread and cleared by stop and destroy, so every forwarding method checks it
   * for null first.
   */
  private CoreBase core;

  /**
   * Cleared by stop and at the end of loading; the download loop and run poll it to abort early.
   */
  private Thread loaderThread;
  private Thread notifierThread;
  /**
   * Percentage of the foreground image revealed by paint; stop forces it to 100.
   */
  private int progress;

  private Image backgroundImage;
  private Image foregroundImage;
  private Image bufferImage;

  private int width;
  private int height;

  private URL codeBase;

  private PopupMenu popupMenu;

  private MemoryImageSource pixelSource;
  private Image pixelImage;
  private Image overlayImage;
  /**
   * True from _setDisplayData until the first _updateDisplay; paint keeps the loading screen while
   * it is set.
   */
  private boolean pixelsPending;

  /**
   * Keyed by a URL's external form with byte arrays as values; it is static, so later applets
   * loaded by the same class skip cached downloads.
   */
  private static Hashtable dataCache = new Hashtable();

  /**
   * Set only by destroy; it ends the notifier loop and the post-init wait loop.
   */
  private boolean stopped = false;
  /**
   * Makes runPopupScript fire at most once per instance.
   */
  private boolean scriptFired;

  public Rectangle _getDisplayRect() {
    return getBounds();
  }

  public PopupMenu getPopupMenu() {
    return popupMenu;
  }

  public CoreBase getCore() {
    return core;
  }

  public void showDocument(URL url, String code) {
    getAppletContext().showDocument(url, code);
  }

  public String getParameter(String param) {
    return super.getParameter(param);
  }

  public Container getAwtContainer() {
    return this;
  }

  public void _setProgress(int val) {
    // Returns early on an unchanged value, so the page callback and repaint run only on real
    // changes.
    if (progress != val) {
      progress = val;

      String sn = getParameter(decodeString(""));
      try {
        if (sn != null) {
          // Calls the page function named by a parameter, passing the value as a string; any
          // failure, such as no script access, is swallowed.
          JSObject win = JSObject.getWindow(this);
          String args[] = { "" + val };
          win.call(sn, args);
        }
      }
      catch(Exception e) {
      }
      repaint();
    }
  }

  private long parseVersion(String ver) {
    // Splits at the first separator and adds head * 10^8 to the parsed tail divided by 100, so
    // each later component sits two digits lower: components 1, 4, 2 give 100000000 + 4000000 +
    // 20000.
    ver = ver.replace('_', '.');
    int t = ver.indexOf("");
    if (t != -1)
      return parseVersion(ver.substring(0, t)) +
          parseVersion(ver.substring(t + 1)) / 100;
    else
      return Long.valueOf(ver).longValue() * 100000000;
  }

  public void wfinit() {
    // An optional minimum Java version; for some class names, a missing or lower value is raised
    // to a built-in floor.
    String av = getParameter(decodeString(""));

    if (getClass().getName().indexOf(decodeString(
        ""
        )) != -1) {
      if (av == null || parseVersion(av) < parseVersion(decodeString(""))) {
        av = decodeString("");
      }
    }

    if (av != null) {
      String jv = System.getProperty(decodeString(""));
      if (jv.startsWith(decodeString("")))
        jv = decodeString("");
      if (jv.indexOf("") != -1)
        jv = jv.substring(0, jv.indexOf(""));

      // When the running version is older, script text is built around a message, which a
      // parameter may replace, and evaluated in the page.
      if (parseVersion(jv) < parseVersion(av)) {
        String ts = decodeString("");
        ts += av;
        ts += (decodeString(
            ""));
        ts += decodeString("");

        if (getParameter(decodeString("")) != null)
          ts = getParameter(decodeString(""));
        String code = decodeString("");
        code += (ts);
        code += decodeString("");
        JSObject.getWindow(this).eval(code);
      }
    }

    // Registers for resize events so componentResized can tell the core.
    addComponentListener(this);
    setLayout(null);
    // No listeners are added for these events, so enableEvents is what makes the process*Event
    // overrides receive them.
    enableEvents(AWTEvent.KEY_EVENT_MASK |
                 AWTEvent.MOUSE_EVENT_MASK |
                 AWTEvent.MOUSE_MOTION_EVENT_MASK);

    popupMenu = new PopupMenu();
    MenuItem item = new MenuItem(decodeString(""));
    item.addActionListener(this);
    popupMenu.add(item);
    // A PopupMenu must be added to a component before show can be called on it.
    add(popupMenu);

    try {
      String pa = getParameter(decodeString(""));
      if (pa.endsWith(decodeString(""))) {
        pa = decodeString("")+getCodeBase()
              +""+pa+decodeString("");
        // One form of the parameter gets the applet's code base wrapped inside it; otherwise the
        // value is resolved relative to the code base, and on failure codeBase stays null.
        codeBase = new URL(pa);
      }
      else
        codeBase = new URL(getCodeBase(), getParameter(decodeString("")));
    }
    catch(Exception e) {
      System.out.println(decodeString(""));
    }
    // Integer.parseInt throws on a missing or malformed value, and nothing in wfinit catches it.
    width = Integer.parseInt(getParameter(decodeString("")));
    height = Integer.parseInt(getParameter(decodeString("")));
    bufferImage = createImage(width, height);

    try {
      String fn = getParameter(decodeString(""));
      String afn = getParameter(decodeString(""));
      if (fn == null)
        fn = decodeString("");
      if (afn == null)
        afn = decodeString("");
      // The loading images come from class-path resources; file names fall back to built-in
      // defaults when parameters are absent.
      backgroundImage = getImage((resourceClass == null ?
          resourceClass = loadClass(decodeString("")) :
                                    resourceClass).getResource("" + fn));
      foregroundImage = getImage((resourceClass == null ?
          resourceClass = loadClass(decodeString("")) :
                                    resourceClass).getResource("" + afn));

      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(backgroundImage, 0);
      tracker.addImage(foregroundImage, 1);
      // Blocks until both images load, so drawImagePercent later sees real widths and heights.
      tracker.waitForAll();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void update(Graphics g) {
    // Skips the default clear-then-paint, since paint covers the whole area itself.
    paint(g);
  }

  public Image getImage(String filename) {
    // Resolves against the configured data base URL, not the applet's own code base.
    return super.getImage(codeBase, filename);
  }

  public Image _createImage(int w, int h) {
    return createImage(w, h);
  }

  // Waits up to 400 ms on the shared monitor; true if no notify came within 300 ms.
  private boolean isLoadSlow() {
    long t0 = System.currentTimeMillis();
    synchronized (syncClass == null ?
                  syncClass = loadClass(decodeString("")) :
                  syncClass) {
      try {
        (syncClass == null ?
         syncClass = loadClass(decodeString("")) :
         syncClass).wait(400);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      // The notifier notifies every 200 ms, so while it runs a wait usually ends early; before it
      // starts, the wait lasts the full 400 ms and this returns true.
      return System.currentTimeMillis() - t0 > 300;
    }
  }

  public void run() {
    // The same Runnable serves two threads, told apart only by the name given at creation.
    if (Thread.currentThread().getName().equals(decodeString(""))) {
      while (!stopped) {
        try {Thread.sleep(200);}
        catch(Exception e) {}
        // notifyAll must be called while holding the monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (syncClass == null ?
                      syncClass = loadClass(decodeString("")) :
                      syncClass) {
          (syncClass == null ?
           syncClass = loadClass(decodeString("")) :
           syncClass).notifyAll();
        }
      }
    }
    else {
      loaderThread.setPriority(Thread.NORM_PRIORITY - 1);

      // May return null when stop clears loaderThread mid-download; that value still reaches
      // core.init.
      Vector v = loadResources();

      // A per-language message parameter is preferred, with a plain one as fallback.
      String mp = getParameter(decodeString("") + Locale.getDefault().getLanguage());
      if (mp == null)
        mp = getParameter(decodeString(""));
      if (mp != null && mp.length() > 0 &&
          !System.getProperty(decodeString("")).startsWith(decodeString("")) && !isLoadSlow()) {
        try {
          Thread.sleep(1000);
          if (!isLoadSlow()) {
            String ms = "";
            // Wraps the text at the first space at or after index 69. For 150 characters with
            // spaces at 72 and 140, the first line ends at 71; the 77-character rest has no space
            // at index 69 or later, so wrapping stops.
            while (mp.length() > 69) {
              int i = mp.indexOf(' ', 69);
              if (i == -1)
                break;
              ms+=mp.substring(0, i) + decodeString("");
              mp = mp.substring(i + 1);
            }
            ms = ms + mp;
            // Calls a static method found by name with four arguments; a result of 0 holds this
            // thread until stop, destroy or a slow wait.
            if (((Integer) Class.forName(decodeString(""))
                 .getMethod(decodeString(""),
                            new Class [ ] {
                            appletClass == null ?
                                appletClass = loadClass(decodeString("")) :
                                appletClass,
                            stringClass == null ?
                                stringClass = loadClass(decodeString("")) :
                                stringClass,
                            displayClass == null ?
                                displayClass = loadClass(decodeString("")) :
                                displayClass,
                            Integer.TYPE})
                 .invoke(null, new Object [ ] {this, ms, "",
                         new Integer(0)})).intValue() == 0) {
              while (!stopped && !isLoadSlow()) {
                Thread.sleep(20);
              }
            }
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }

      // Started once per instance; stop does not clear the field, so a restart reuses the running
      // notifier.
      if (notifierThread == null) {
        notifierThread = new Thread(this, decodeString(""));
        notifierThread.start();
      }
      loaderThread.setPriority(Thread.NORM_PRIORITY - 2);
      try {
        // If stop runs during creation or init, loaderThread is null and stop is called again so
        // the new core is stopped too.
        core = (CoreBase) Class.forName(decodeString("")).newInstance();
        if (loaderThread == null)
          stop();
        core.init(v, getSize().width, getSize().height, codeBase, this, true);
        if (loaderThread == null)
          stop();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      // Marks loading as finished.
      loaderThread = null;
    }
  }

  private Vector loadResources() {
    // Cached arrays go in first and fetched ones after them, so the order can differ from the
    // parameter's list when only some files are cached.
    Vector v = new Vector();
    try {
      String jn = getParameter(decodeString(""));
      if (jn == null)
        jn = decodeString("");

      Vector fetches = new Vector();

      StringTokenizer st = new StringTokenizer(jn, "");
      while (st.hasMoreElements()) {
        String fn = st.nextToken().trim();
        URL url = new URL(codeBase, fn);

        byte data[] = (byte[]) dataCache.get(url.toExternalForm());
        if (data == null)
          fetches.addElement(url);
        else
          v.addElement(data);
      }

      jn = getParameter(decodeString(""));
      int c = fetches.size();
      for (int i = 0; i < fetches.size(); i++) {
        URL url = (URL) fetches.elementAt(i);
        byte data[] = null;

        URLConnection uc = null;
        InputStream in;
        int contentLength;
        try {
          uc = url.openConnection();
          // Caching is turned off when a parameter equals a fixed value.
          if (decodeString("").equals(getParameter(decodeString(""))))
          {
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
          }
          in = uc.getInputStream();
          contentLength = uc.getContentLength();
        }
        catch(Exception e) {
          System.out.println(url.toExternalForm() + decodeString(""));

          // Without a fallback parameter, a file that fails to open is skipped.
          if (jn == null)
            continue;
          try {
            // The fallback replaces url, so a successful fallback is cached under its own address.
            url = new URL(codeBase, jn);
            uc = url.openConnection();
            uc.setDefaultUseCaches(false);
            uc.setUseCaches(false);
            in = uc.getInputStream();
            contentLength = uc.getContentLength();
          }
          catch(Exception e2) {
            System.out.println(url.toExternalForm() +
                               decodeString(""));
            continue;
          }
        }

        int total = 0;
        byte buffer[] = new byte[2048];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int amt;
        try {
          while ((amt = in.read(buffer, 0, 2048)) != -1) {
            // Returning null here abandons all data gathered so far.
            if (loaderThread == null)
              return null;
            baos.write(buffer, 0, amt);
            total += amt;
            // Each fetched file gets an equal share of 75 percent. With 2 files, file index 1, 500
            // of 1000 bytes: 75/2 = 37 plus 37500/2000 = 18 gives 55. With an unknown length,
            // progress only steps per file.
            _setProgress(i * 75 / c + (contentLength > 0 ? 75 * total / (contentLength * c) : 0));
            repaint();
          }
        }
        finally {
          in.close();
        }
        data = baos.toByteArray();
        v.addElement(data);

        int cs = 0;
        if (getCodeBase().getProtocol().startsWith(decodeString(""))) {
          cs = 0;
        }
        try {
          // The cache limit is a parameter in kilobytes; when it is missing or invalid, cs stays
          // 0.
          cs = (int) (1024.0 * Integer.parseInt(getParameter(decodeString(""))));
        }
        catch(Exception e) {}
        if (data.length <= cs) {
          int s = 0;
          // Running totals over Hashtable order decide eviction: once the sum passes cs minus the
          // new size, that entry and every later one are removed. With a 100 KB limit and 30 KB of
          // new data, entries go once 70 KB is passed.
          Enumeration enu = dataCache.keys();
          while (enu.hasMoreElements()) {
            String es = (String) enu.nextElement();
            byte eb[] = (byte[]) dataCache.get(es);
            s += eb.length;
            if (s > cs - data.length)
              dataCache.remove(es);
          }
          dataCache.put(url.toExternalForm(), data);
        }
      }
      return v;
    }
    catch(Exception e) {
      // A missing file is silent only when the code base has no host, as with local files; other
      // errors are printed, and the partial vector is returned.
      if (e instanceof FileNotFoundException &&
          (super.getCodeBase().getHost() == null ||
           super.getCodeBase().getHost().equals(""))) ;
      else
        e.printStackTrace();
    }
    return v;
  }

  private void drawImagePercent(Graphics g, Image i, int percent) {
    int w = i.getWidth(this);
    int h = i.getHeight(this);
    // Centres the image. For a 400-pixel area and a 200-pixel image, x is 100 and percent 50 clips
    // at 200, showing its left half.
    int x = (width - w) / 2;
    int y = (height - h) / 2;
    // clipRect intersects with any existing clip, so callers must reset the clip before widening
    // it.
    g.clipRect(0, 0, x + w * percent / 100, y + h);
    g.drawImage(i, x, y, this);
  }

  public void _showImage(Image im) {
    // paint gives the overlay priority over the buffer and the pixel image.
    overlayImage = im;
    repaint();
  }

  public void _setDisplayData(int pixels[], int w, int h) {
    // Masks read each int as 24-bit RGB. The animated source keeps the pixels array, so later
    // newPixels calls push the core's changes into pixelImage.
    pixelSource = new MemoryImageSource(w, h, new DirectColorModel(24, 16711680, 65280, 255), pixels, 0, w);
    pixelSource.setAnimated(true);
    pixelSource.setFullBufferUpdates(false);
    pixelsPending = true;
    pixelImage = createImage(pixelSource);
  }

  public void _updateDisplay(Vector v) {
    // The first update releases paint from the loading screen.
    if (pixelsPending)
      pixelsPending = false;
    int n = v.size();
    for (int i = 0; i < n; i++) {
      Rectangle r = (Rectangle) v.elementAt(i);
      // Only the listed dirty rectangles are sent to image consumers.
      pixelSource.newPixels(r.x, r.y, r.width, r.height);
    }
    repaint();
  }

  public void paint(Graphics g) {
    // Once real pixels exist, the loading images and buffer are released together; the null
    // foreground keeps this from running twice.
    if (pixelImage != null && !pixelsPending && foregroundImage != null) {
      overlayImage = null;
      bufferImage = null;
      foregroundImage.flush();
      foregroundImage = null;
      backgroundImage.flush();
      backgroundImage = null;
    }

    if (g != null) {
      if (overlayImage != null) {
        drawImagePercent(g, overlayImage, 100);
      }
      else if (bufferImage != null) {
        boolean showProgress = backgroundImage != null && foregroundImage != null;
        Graphics bg = bufferImage.getGraphics();
        Color bc = Color.white;
        String cs = getParameter(decodeString(""));
        if (cs != null) {
          // The colour parameter is parsed as hex, so ff0000 gives red; a malformed value throws.
          bc = new Color(Integer.parseInt(cs, 16));
        }

        bg.setColor(bc);
        bg.fillRect(0, 0, width, height);
        if (showProgress)
          drawImagePercent(bg, backgroundImage, 100);
        if (bufferImage != null) {
          if (showProgress) {
            // Resets the clip narrowed by the background call so the foreground clip can start
            // wide again.
            bg.setClip(0, 0, width, height);
            drawImagePercent(bg, foregroundImage, progress);
          }
          g.drawImage(bufferImage, 0, 0, this);
        }
        bg.dispose();
      }
      else if (core != null) {
        // Holds the core's monitor, so drawing is serialized with any code that locks the core.
        synchronized (core) {
          g.drawImage(pixelImage, 0, 0, null);
        }
      }
    }
  }

  public void stop() {
    // Stops and drops the core and clears loaderThread, which the loader polls to abort.
    if (core != null) {
      core.stop();
      core = null;
    }
    loaderThread = null;
    progress = 100;
  }

  public void destroy() {
    core = null;
    loaderThread = null;
    backgroundImage = null;
    foregroundImage = null;
    bufferImage = null;
    pixelSource = null;
    pixelImage = null;
    overlayImage = null;
    Component c[] = getComponents();
    for (int i = 0; i < c.length; i++) {
      remove(c[i]);
    }
    // Ends the notifier loop.
    stopped = true;
  }

  public void start() {
    // popupMenu is null only before wfinit, so setup runs once per instance.
    if (popupMenu == null)
      wfinit();
    // A new loader thread is created on every start.
    loaderThread = new Thread(this, decodeString(""));
    loaderThread.start();
  }

  public void actionPerformed(ActionEvent ae) {
    try {
      // The single menu item opens a fixed address.
      getAppletContext().showDocument(new URL(decodeString("")), decodeString(""));
    }
    catch(Exception e) {
    }
  }

  public void processKeyEvent(KeyEvent e) {
    if (core != null)
      core.handleKeyEvent(e);
    super.processKeyEvent(e);
  }

  private void runPopupScript() {
    try {
      // Set before eval so a failing script is not retried.
      scriptFired = true;
      JSObject.getWindow(this).eval(decodeString(""));
    }
    catch(Exception e) {
    }
  }

  public void _decidePopup(MouseEvent p) {
    // Consumed events are ignored entirely.
    if (p.isConsumed())
      return;
    // On a right-button press under certain system properties, the page script runs once.
    if (!scriptFired && p.getID() == MouseEvent.MOUSE_PRESSED &&
        (p.getModifiers() & InputEvent.BUTTON3_MASK) != 0 &&
        System.getProperty(decodeString("")).startsWith(decodeString("")) &&
        (System.getProperty(decodeString("")).startsWith(decodeString("")) ||
         System.getProperty(decodeString("")).startsWith(decodeString("")))) {
      runPopupScript();
    }

    // The menu is shown only for a popup trigger in bounds, with a parameter unset and the menu
    // enabled.
    if (p.isPopupTrigger() && getBounds().contains(p.getPoint()) &&
        getParameter(decodeString("")) == null &&
        popupMenu.isEnabled()) {
      popupMenu.show(this, p.getX(), p.getY());
    }
  }

  public void processMouseEvent(MouseEvent p) {
    // Routes every mouse event through the popup logic before normal dispatch.
    _decidePopup(p);
    super.processMouseEvent(p);
  }

  public void processMouseMotionEvent(MouseEvent p) {
    // Only motion is forwarded to the core.
    if (core != null)
      core.setMousePosition(p.getX(), p.getY());
    super.processMouseMotionEvent(p);
  }

  public void send(String method, String param) {
    // Messages are dropped while no core exists.
    if (core != null)
      core.sendMessage(method, param);
  }

  public void componentResized(ComponentEvent e) {
    // Resize is reported to the core only after it has been created.
    if (core != null)
      core.layoutChanged();
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  public void componentHidden(ComponentEvent e) {
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, so the inline lazy-load expressions need no try
      // blocks.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static String decodeString(String string) {
     char[] chars = string.toCharArray();
     for (int i = 0, numChars=chars.length; i < numChars; i++) {
       // XORs each char with the key at i mod 5, so index 6 uses keys[1]; running it twice
       // restores the input.
       chars[i] ^= keys[i % keys.length];
     }
     return new String(chars);
   }

   /**
    * Filled on first use by the lazy null-check expressions and then reused.
    */
   static Class resourceClass,
       syncClass, appletClass, stringClass, displayClass;

   private static final int[] keys = {
     11,85,54,50,87
   };
}
