/*
 * Host side of the player: the core uses it to reach the AWT container and page parameters, hand
 * over the stage pixel buffer through _setDisplayData, push dirty areas each frame, report
 * progress and status, and create off-screen images.
 */
package com.galnotec.player;

import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

public interface Display
{
	Container getAwtContainer();

	void showDocument( URL url, String target );

	String getParameter( String name );

	void _showImage( Image image );

	void _setDisplayData( int[] pixels, int width, int height );

	void _updateDisplay( Vector dirtyAreas );

	void _setProgress( int progress );

	void showStatus( String text );

	Image _createImage( int width, int height );

	PopupMenu getPopupMenu();

	void _decidePopup( MouseEvent evt );

	void processKeyEvent( KeyEvent evt );

	Rectangle _getDisplayRect();

	void send( String string, String stringified );

}
