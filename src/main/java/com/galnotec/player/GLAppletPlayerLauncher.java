package com.galnotec.player;

import org.jdesktop.applet.util.JNLPAppletLauncher;

/**
 * GLAppletPlayerLauncher is a convenience wrapper that runs GLAppletPlayer
 * as a JNLPAppletLauncher in the web browser. Here we add the ability for
 * Java to inject messages into the player from JavaScript running in the
 * web browser.
 */
public class GLAppletPlayerLauncher extends JNLPAppletLauncher {

	/**
	 * Injects a message from Java into the player. 
	 * 
	 * @param type the type of message
	 * @param content the data related to the message
	 */
	public void send(String type, String content) {
		((GLAppletPlayer)getSubApplet()).send(type, content);
	}

}
