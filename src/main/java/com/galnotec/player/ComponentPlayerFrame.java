/*
 * Runs a ComponentPlayer in its own top-level window, either as a plain instance or as a subclass
 * named in a properties resource, which sets fixed mode and makes the window non-resizable. The
 * constructor titles the window from a player parameter, lays it out full screen or packed and
 * centred, starts the player's loader, shows the window and then starts a thread that scans
 * standard input for a shutdown command. main can redirect standard output and error to a log
 * file, and it decides full screen from a case-insensitive match among the arguments.
 */
package com.galnotec.player;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

public class ComponentPlayerFrame extends Frame implements WindowListener,
        ComponentListener, Runnable {
    ComponentPlayer player;
    /**
     * Fixed mode also disables the standard-input watcher in run().
     */
    private boolean fixedMode = false;

    /**
     * Set only by main when logging to a file.
     */
    private static PrintStream logStream=null;

    public ComponentPlayerFrame() {
        this(false);
    }
    public void update(Graphics g) {
        paint(g);
    }

    public ComponentPlayerFrame(boolean fullscreen) {
        Properties p = new Properties();
        try {
            p.load(loadClass(xorDecode("")).
                  getResourceAsStream(xorDecode("")));
          } catch (Exception ioe) {
            ioe.printStackTrace();
          }
          // A missing key falls back to the supplied default before the comparison.
          if (p.getProperty(xorDecode("")
                            ,
                            xorDecode("")).equals(xorDecode(
                ""))) {
              try {
                 fixedMode = true;
                 // The named class must extend ComponentPlayer and have a public no-argument
                 // constructor; any failure aborts construction.
                 player = (ComponentPlayer)
                            Class.forName(xorDecode(""))
                          .newInstance();
                 setResizable(false);
              } catch (Exception e) {
                  throw new RuntimeException(e);
              }
          } else
            player = new ComponentPlayer();
        // A missing title parameter makes replace throw here.
        setTitle(player.getParameter(
                xorDecode("")).replace(
                '_', ' '));
        if (fullscreen) {
            // FlowLayout keeps the player at its preferred size, centred on a black, screen-sized
            // background.
            setLayout(new FlowLayout());
            add(player);
            setSize(getToolkit().getScreenSize());
            setBackground(Color.black);
            setResizable(false);
        } else {
            setLayout(new BorderLayout());
            add(xorDecode(""), player);
            pack();
            // Centres the packed window on the screen.
            setLocation( (getToolkit().getScreenSize().width -
                                getSize().width) / 2,
                        (getToolkit().getScreenSize().height -
                               getSize().height) / 2);

        }
        player.start();
        setIconImage(player.getImage(xorDecode("")));
        setVisible(true);

        player.requestFocus();
        addWindowListener(this);
        addComponentListener(this);
        new Thread(this).start();
    }

    public void run() {
       String resourcePath = "" + getClass().getName().replace('.', '/') +
             xorDecode("");
       String base = getClass().getResource(resourcePath).toExternalForm();
       // The standalone check tests whether the class's resource URL contains a marker substring.
       boolean standalone = base.indexOf(xorDecode("")) != -1;
        if (!fixedMode && !standalone) {
            try {
                String cmp = "";
                int b = -1;

                // Watches standard input for a shutdown command.
                while ((b = System.in.read()) != -1) {
                     // All input read so far is kept, so a command split across reads still
                     // matches.
                     cmp += (char) b;
                     if (cmp.indexOf(
                               xorDecode("")) !=
                        -1) {
                        player.stop();
                        dispose();
                        System.exit(0);
                    }
                }
            } catch (Exception ex) {ex.printStackTrace();}
        }

    }
    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Stops the core before the JVM exits.
        player.stop();
        System.exit(0);
        if (logStream!=null) {
            logStream.flush();
            logStream.close();
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void componentResized(ComponentEvent e) {
        // Repaints at once through Container.update, which clears the background first; g is null
        // when the frame is not displayable.
        Graphics g = getGraphics();
        super.update(g);
        if (g != null)
            g.dispose();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public boolean handleEvent(Event e) {
        // Legacy event path: a window-destroy event ends the JVM.
        if (e.id == Event.WINDOW_DESTROY) {
            System.exit(0);
        }
        return super.handleEvent(e);

    }
    private static boolean containsIgnoreCase(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    public static void main(String[] args) {
        boolean logToFile = false;
        for (int i = 0; i < args.length; i++) {
            // Each argument is trimmed before an exact match.
            if (args[i].trim().equals(xorDecode(""))) logToFile = true;
        }
        if (logToFile) {
               try {

                  File fn = new File(System.
                                     getProperty(
                                           xorDecode("")),
                        xorDecode(""));
                  // Overwrites any existing file, and autoflush pushes each println through the
                  // buffer.
                  logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn, false)), true);
                  System.setErr(logStream);
                  System.setOut(logStream);

               } catch (Exception ex) {System.out.println(xorDecode(""));}

        }
        // Full screen is chosen when any argument matches the flag regardless of case.
        new ComponentPlayerFrame(containsIgnoreCase(args,
                                                    xorDecode("")));

    }

    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      }catch (ClassNotFoundException e) {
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
            key = 51;
            break;
          case 1:
            key = 84;
            break;
          case 2:
            key = 40;
            break;
          case 3:
            key = 120;
            break;
          default:
            key = 37;
            break;
        }
        ca[i] ^= key;
      }
      return new String(ca);
    }
}
