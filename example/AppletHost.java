/*
 * Runs an applet outside a browser. main takes the applet class from args[0], gathers parameters
 * from .properties files and NAME=VALUE arguments, makes a host holding a copy of them, creates
 * the applet and sets the host as its stub, then shows it in a 640x480 frame and calls init and
 * start. The host serves as both stub and context: parameters come from the gathered properties,
 * both bases are the working directory, and document and status requests are printed. An optional
 * --send pair then goes to the applet's send method.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import com.galnotec.player.AppletPlayer;
import com.galnotec.player.GLAppletPlayerLauncher;

/**
 * Does a browser's part for the player's applets, and no more: gives the applet an AppletStub and
 * an AppletContext with the parameters given, calls init() and start(), shows it in a frame and
 * hands one message in through send.
 *
 * Usage: AppletHost APPLET_CLASS [FILE.properties | NAME=VALUE]... [--send METHOD PARAM]
 */
public class AppletHost implements AppletStub, AppletContext {
	private final Properties parameters = new Properties();
	private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
	private final URL base;
	private Applet applet;

	AppletHost(Properties parameters) throws Exception {
		this.parameters.putAll(parameters);
		// The canonical working directory as a file URL serves as both the document and code base.
		base = new File(".").getCanonicalFile().toURI().toURL();
	}

	public static void main(String[] args) throws Exception {
		Properties parameters = new Properties();
		String method = null, param = null;
		// Starts at 1 because args[0] is the class name; an argument that fits no form is skipped,
		// and so is a trailing --send with fewer than two values after it.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--send") && i + 2 < args.length) {
				method = args[++i];
				param = args[++i];
			} else if (args[i].endsWith(".properties")) {
				InputStream in = new FileInputStream(args[i]);
				parameters.load(in);
				in.close();
			} else if (args[i].indexOf('=') > 0) {
				// Splits at the first '=', so "title=a=b" sets title to "a=b"; indexOf > 0 rules
				// out an empty name.
				parameters.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
			}
		}
		AppletHost host = new AppletHost(parameters);
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		host.applet = applet;
		// The stub must be set before init so getParameter answers during init.
		applet.setStub(host);

		final Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(640, 480);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
		try {
			applet.init();
			applet.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		frame.validate();

		if (method != null) {
			if (applet instanceof GLAppletPlayerLauncher) {
				((GLAppletPlayerLauncher) applet).send(method, param);
			} else {
				((AppletPlayer) applet).send(method, param);
			}
		}
	}

	// AppletStub

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// No applet is found by name; getApplets lists only the hosted one.
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, null);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + (target != null ? " " + target : ""));
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	/**
	 * A later call with the same key replaces the stream.
	 */
	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
