/*
 * Stand-in for org.jdesktop.applet.util.JNLPAppletLauncher, the launcher that runs an
 * OpenGL applet in the browser and that no registry serves. Like it, this applet creates
 * the sub-applet named by its "subapplet.classname" parameter, runs it inside itself
 * and hands it out with getSubApplet(); it loads no native libraries.
 */
package org.jdesktop.applet.util;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;

public class JNLPAppletLauncher extends Applet implements AppletStub {

	private Applet subApplet;

	public void init() {
		try {
			subApplet = (Applet) Class.forName(getParameter("subapplet.classname")).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		subApplet.setStub(this);
		setLayout(new BorderLayout());
		add(subApplet, BorderLayout.CENTER);
		subApplet.init();
	}

	public void start() {
		if (subApplet != null)
			subApplet.start();
	}

	public void stop() {
		if (subApplet != null)
			subApplet.stop();
	}

	public void destroy() {
		if (subApplet != null)
			subApplet.destroy();
	}

	public Applet getSubApplet() {
		return subApplet;
	}

	public void appletResize(int width, int height) {
		resize(width, height);
	}

}
