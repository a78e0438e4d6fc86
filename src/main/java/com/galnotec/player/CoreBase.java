/*
 * Abstract contract of the player core: init with stage size, resource locations and a Display,
 * stop, queued messages, key input, layout changes and mouse position.
 */
package com.galnotec.player;

import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Vector;

public abstract class CoreBase {

    protected abstract void init(   Vector resourceUrls,
                                    int stageWidth, int stageHeight,
                                    URL resourceFolderUrl,
                                    Display display,
                                    boolean runInOwnThread);

    protected abstract void stop ();

    protected abstract void sendMessage ( String toId, String msgName);

    protected abstract void handleKeyEvent(KeyEvent awtKeyEvent);

    protected abstract void layoutChanged();

    protected abstract void setMousePosition(int x, int y);

}
