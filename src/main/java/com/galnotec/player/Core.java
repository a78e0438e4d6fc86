/*
 * Drives a frame-based player: it reads a content stream into an array of Wob objects, makes the
 * first one the active scene, then loops, timing each frame, dispatching queued wires and player
 * events to wobs, rendering the active scene and handing dirty areas to a Display. The loop runs
 * on its own thread. Outside the Java 1.1 branch, event dispatch is handed to the AWT event thread
 * through Java2Code.runOnEventThread, and the loop waits on lock until dispatchPendingEvents
 * clears waitingForFrame and notifies. Wires sent outside dispatch are cloned into pendingWires
 * and delivered at the start of the next dispatch. stop sets stopRequested and wakes the loop,
 * which then destroys every wob through dispose.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import wobs.scene.player.SceneWob;

public final class Core extends CoreBase implements Runnable
{
    private SceneWob activeScene;
    private SceneWob firstScene;
    /**
     * Sleep in milliseconds before each frame, where -1 turns sleeping off in renderFrame; run
     * readjusts it about every 600 ms.
     */
    private double frameDelay = -1;
    /**
     * Monitor for the handshake between the loop thread, which waits in renderFrame, and
     * dispatchPendingEvents, which notifies; stop also notifies so a waiting loop wakes up.
     */
    private Object lock = new Object();
    /**
     * Set before dispatch is handed to the event thread and cleared under lock when it ends, so
     * renderFrame skips the wait if dispatch already finished and no notify is lost.
     */
    private boolean waitingForFrame = false;
    /**
     * Set in renderFrame when a dirty top-level wob lies behind or in front of a marked wob; both
     * are reset to false once the frame's dirty areas have gone to the display.
     */
    public boolean _updateBgInOGL = true;
    public boolean _updateFgInOGL = true;

    protected Vector dirtyWobs = new Vector();
    /**
     * Every wob read from the content stream, indexed by load order; wobs[0] becomes the first
     * scene.
     */
    protected Wob[] wobs;
    protected boolean isAppletDisplay = false;
    /**
     * One shared key for keyFor, so each call overwrites the key returned by the previous call.
     */
    private IntKey reusableKey   = new IntKey( 0 );

    /**
     * Receivers of each PlayerEvent, called in vector order by dispatchToWobs.
     */
    protected Vector wobList = new Vector();
    /**
     * FIFO of PlayerEvents, drained in dispatchPendingEvents; events added while it drains are
     * delivered in the same drain.
     */
    private Vector eventQueue = new Vector();

    protected Port nullPort = new Port( null, 0 );

    // nesting depth of wire deliveries, reset for each dispatched event
    private static int wireDepth = 0;

    /**
     * playerTime is systemTime minus the total paused time; both are refreshed at the start of
     * each loop cycle.
     */
    protected long playerTime, systemTime;
    private long pausedAt, totalPausedTime;
    private boolean showFps;
    private long startTime;
    /**
     * Zero unless timer mode was started by a key command; while nonzero it counts cycles and
     * renderFrame skips its sleep.
     */
    private int timerCount;
    /**
     * Target frame length in ms, from setPreferredFps or the content stream; the frame delay is
     * steered toward it.
     */
    private long frameTimeMs = 8;
    private Display display;
    private Image textImage;
    private ToclInterface tocl = null;
    /**
     * Pixels of the text overlay, or null when none is shown; copied into the stage image each
     * frame until textExpiry passes.
     */
    private int[] textPixels;
    private long textExpiry;

    private Rectangle textBounds;
    private ResourceManager resourceManager;
    private int[] tmpIntArray;
    private final Hashtable properties = new Hashtable();
    protected Point mousePosition = new Point();

    private float fps = 10;
    private int keyMatchIndex;
    private String keyBuffer = null;
    private Vector initEvents = new Vector();
    /**
     * Four vectors created in loadContent; renderFrame strips null entries from them each frame.
     */
    private Vector[] priorityBuckets = new Vector[4];
    protected Component awtComponent;
    protected static boolean debuggerPaused = false;

    private Vector resourceUrls;
    /**
     * Set by dispose; stop polls it to know the loop has ended.
     */
    protected boolean finished;
    private boolean stopRequested;
    private URL resourceFolderUrl;
    protected int stageWidth, stageHeight;
    private int frameNumber = 0;

	private int licenseType;
	private boolean tryout;

    protected Wob currentWob = null;
    /**
     * True during dispatchPendingEvents and dispose; sendWire delivers at once while it is set and
     * queues otherwise.
     */
    private boolean inEventDispatch = false;

    private Vector pendingWires = new Vector();
    /**
     * Maps a class name to a Stack of recycled instances; every access synchronizes on this table.
     */
    private Hashtable instancePools = new Hashtable();

    private Thread thread;

    static Class cachedEventClass;

    /**
     * Returns the shared key holding n: after keyFor(3) then keyFor(7), both returned references
     * hold 7, so each result must be used before the next call.
     */
    protected Object keyFor( int n )
    {
        reusableKey.key = n;

        return reusableKey;
    }

    public void _setDebuggerIsPaused( boolean v )
    {
    	debuggerPaused = v;
    }

    /**
     * The division is in double: v = 50 gives 20 ms frames with a 5 ms delay, v = 200 gives 5 ms
     * frames and no sleep at all.
     */
    public void setPreferredFps( double v )
    {
        frameTimeMs = (long) ( 1000 / v );

        if ( v > 100 )
        {
            frameDelay = -1;
        }
        else
        {
            frameDelay = 5;
        }
    }

    public boolean _isTryout()
    {
    	return tryout;
    }

	public int _getLicenseType()
	{
		return licenseType;
	}

    public int getFrameNumber()
    {
        return frameNumber;
    }

    public double getFps()
    {
        return fps;
    }

    public void setProperty( String name, Object value )
    {
        properties.put( name, value );
    }

    /**
     * Display parameters take precedence over properties set with setProperty.
     */
    public Object getProperty( String name )
    {
    	Object parameter = display.getParameter( name );

        return parameter != null ? parameter : properties.get( name );
    }

    public Point getMousePosition()
    {
        return mousePosition;
    }

    public Display getDisplay()
    {
        return display;
    }

    public long getSystemTime()
    {
        return systemTime;
    }

    public long getPlayerTime()
    {
        return playerTime;
    }

    public URL getResourceFolderUrl()
    {
        return resourceFolderUrl;
    }

    /**
     * Packs the wire endpoints into the AWT Event fields: ownerId as x, outport as y, targetId as
     * key and inport as modifiers, with the source name as target and this core as arg.
     */
    private void postAwtEvent( int ownerId, int outport, int targetId, int inport, String encodedPayload )
    {
        if ( awtComponent != null )
        {
            Event event = new Event( encodedPayload, 0, 0, ownerId, outport, targetId, inport, this );
            awtComponent.handleEvent( event );
        }
    }

    /**
     * Delivers a wire immediately while events are dispatched, otherwise queues it.
     *
     *@param sourceWob
     *@param wire
     */
    protected void sendWire( Wob sourceWob, Wire wire )
    {
        // A source stored on the wire wins over the argument; queued wires replayed by
        // dispatchPendingEvents carry their source this way.
        if ( wire.sourceWob != null )
        {
            sourceWob = wire.sourceWob;
        }

        if ( inEventDispatch )
        {
            String wobName = ( sourceWob == null ? "" : sourceWob.toString());

            postAwtEvent(
                wire.from.wob.getId(),
                wire.from.portNo,
                wire.to.wob.getId(),
                wire.to.portNo,
                wobName
                );

            // processInportEvent can send further wires, so delivery nests; once the depth passes
            // 5000 the delivery is dropped and a status message shown instead, and dispatchToWobs
            // resets the depth for each wob.
            wireDepth += 1;

            if ( wireDepth > 5000 )
            {
            	getDisplay().showStatus( xorString( "" ));
            }
            else
            {
                wire.to.wob.processInportEvent( sourceWob, wire.to.portNo );
            }

            wireDepth -= 1;
        }
        else
        {
            // The clone carries the source so the caller's wire object is left unchanged while it
            // waits in pendingWires.
            wire = (Wire) wire.clone();
            wire.sourceWob = sourceWob;
            pendingWires.addElement( wire );
        }
    }

    public SceneWob _getActiveScene()
    {
        return activeScene;
    }

    public SceneWob _getRootScene()
    {
        return activeScene;
    }

    public ResourceManager _getResourceManager()
    {
        return resourceManager;
    }

    public ResourceManager getResourceManager()
    {
        return resourceManager;
    }

    public int _getRootSceneBgColor()
    {
        return _getRootScene().bgColor;
    }

    protected void setMousePosition( int x, int y )
    {
        mousePosition.setLocation( x, y );
    }

    /**
     * acquire.  Takes a pooled instance of the class, or creates a new one.
     *
     *@param type
     *@return Object
     */
    protected Object acquire( Class type )
    {
        // Reuses a pooled instance when the stack for the class name has one, otherwise creates
        // one with newInstance; the class held in cachedEventClass, loaded on first use, gets a
        // new three-argument Event instead. Creation failures are printed and return null.
        synchronized ( instancePools )
        {
            Stack stack = (Stack) instancePools.get( type.getName());

            if (( stack == null ) || stack.isEmpty())
            {
                try
                {
                	if ( type == ( cachedEventClass == null ? ( cachedEventClass = loadClass( xorString( "" ))) : cachedEventClass ))
                    {
                    	return new Event( null, 0, null );
                    }

                    return type.newInstance();
                }
                catch( Exception exception )
                {
                    exception.printStackTrace();

                    return null;
                }
            }
            else
            {
                return stack.pop();
            }
        }
    }

    /**
     * recycle.  Returns an instance to its pool, which holds at most 50.
     *
     *@param object
     */
    protected void recycle( Object object )
    {
        synchronized ( instancePools )
        {
            String key = object.getClass().getName();
            Stack stack = (Stack) instancePools.get( key );

            if ( stack == null )
            {
                instancePools.put( key, stack = new Stack());
            }

            // Caps each pool at 50: the 51st instance of a class is simply not kept.
            if ( stack.size() < 50 )
            {
                stack.push( object );
            }
        }
    }

    /**
     * Shows a text overlay for the given time, or hides it when text is null.
     */
    public void _displayText( String text, long howLong )
    {
        // Draws the text black on white with a one-pixel border at (5, 5), sized to the text width
        // plus 6 and ascent plus descent plus 2, then grabs the pixels into textPixels for
        // renderFrame to copy.
        if ( text == null )
        {
            textPixels = null;
        }
        else
        {
            Font font = new Font( xorString( "" ), Font.PLAIN, 12 );
            FontMetrics fm = display.getAwtContainer().getFontMetrics( font );

            textBounds = new Rectangle(
                5,
                5,
                fm.stringWidth( text ) + 6,
                fm.getAscent() + fm.getDescent() + 2
                );
            textImage = display._createImage( textBounds.width, textBounds.height );

            Graphics c = textImage.getGraphics();

            c.setColor( Color.white );
            c.fillRect( 0, 0, textBounds.width, textBounds.height );
            c.setColor( Color.black );
            c.drawString( text, 3, fm.getAscent() + 1 );
            c.drawRect( 0, 0, textBounds.width - 1, textBounds.height - 1 );
            c.dispose();

            textPixels = new int[textBounds.width * textBounds.height];

            PixelGrabber pg = new PixelGrabber(
                textImage,
                0,
                0,
                textBounds.width,
                textBounds.height,
                textPixels,
                0,
                textBounds.width
                );

            try
            {
                pg.grabPixels();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
            textExpiry = System.currentTimeMillis() + howLong;
        }

        // Marks the overlay area dirty both when showing and when hiding; on hide it uses the
        // bounds of the last shown text.
        activeScene._updateArea( textBounds, null );
    }

    /**
     * Grows only and never clears: asking for 100 then 50 returns the same 100-element array with
     * its old contents.
     */
    public int[] _getTmpIntArray( int n )
    {
        if (( tmpIntArray == null ) || ( n > tmpIntArray.length ))
        {
            tmpIntArray = new int[n];
        }

        return tmpIntArray;
    }

    /**
     * openPage.
     *
     *@param urlNum
     */
    protected void openPage( int urlNum )
    {
        // Any failure building the URL or showing the page is ignored.
        try
        {
            getDisplay().showDocument( new URL( xorString( "" ) + urlNum + xorString( "" )), xorString( "" ));
        }
        catch( Exception ex )
        {
        }
    }

    /**
     * Calls must alternate true and false; each resume adds the pause length to totalPausedTime,
     * which run subtracts from playerTime.
     */
    public void _pause( boolean b )
    {
        if ( b )
        {
            pausedAt = System.currentTimeMillis();
        }
        else
        {
            totalPausedTime += System.currentTimeMillis() - pausedAt;
        }
    }

    private void dispatchToWobs( PlayerEvent event )
    {
        for ( int i = 0; i < wobList.size(); i++ )
        {
            // Each wob starts its event with a wire nesting depth of zero.
            wireDepth = 0;

            ((Wob)wobList.elementAt(i)).processEvent( event );
        }
    }

    protected void layoutChanged()
    {
        if ( activeScene != null )
        {
            activeScene._container.relayout();
        }

        if ( tocl != null )
        {
            tocl.updateBounds();
        }
    }

    /**
     * init.  Starts the player's own thread when runInOwnThread is set.
     *
     *@param resourceUrls
     *@param stageWidth
     *@param stageHeight
     *@param resourceFolderUrl
     *@param display
     *@param runInOwnThread
     */
    protected void init( Vector resourceUrls, int stageWidth, int stageHeight, URL resourceFolderUrl, Display display, boolean runInOwnThread )
    {
        // Only stores the settings; the content is loaded later when run calls loadContent.
        this.resourceUrls = resourceUrls;
        this.stageWidth = stageWidth;
        this.stageHeight = stageHeight;
        this.resourceFolderUrl = resourceFolderUrl;
        this.display = display;
        if ( runInOwnThread )
        {
            thread = new Thread( this , xorString( "" ));
            thread.start();
        }
    }

    protected void sleep( long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException e )
        {
        }
    }

    /**
     * stop.  Requests the player loop to end and waits until it has.
     */
    protected void stop()
    {
        // The notify wakes a loop blocked in renderFrame; the poll then checks every 20 ms until
        // dispose has set finished or the thread has died, and returns at once when no thread was
        // started.
        stopRequested = true;
        synchronized (lock){
            lock.notify();
        }
        while ( !finished && thread != null && thread.isAlive())
        {
            sleep( 20 );
        }
    }

    protected void dispose()
    {
        // Set so wires sent by destroy are delivered at once rather than queued for a frame that
        // will never come.
        inEventDispatch = true;

        Enumeration enumeration = activeScene.
            _getDescendants( true ).elements();

        while ( enumeration.hasMoreElements())
        {
            Wob element = (Wob) enumeration.nextElement();

            // Each destroy failure is printed so the remaining wobs are still destroyed.
            try
            {
                element.destroy();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }

        finished = true;
        display = null;
    }

    public void run()
    {
        // run serves two roles: the body of the player thread, and the Runnable passed to
        // runOnEventThread, where it only dispatches one frame's events.
        if (PlayerTools._isJava11 || !Java2Code.isEventDispatchThread())
        {
            // A thread carrying this name only runs onIdle and returns.
            if ( Thread.currentThread().getName().equals( xorString( "" )))
            {
                onIdle();

                return;
            }
            try
            {
                int cycleCount = 0;
                long lastFpsTime = 0;

                frameDelay = 5;

                long nextTimerDisplay = 0;
                loadContent();
                while ( true )
                {
                    synchronized ( this )
                    {
                        // Timing, statistics and the stop check run under the core's monitor, the
                        // same one renderFrame holds while rendering the scene.
                        systemTime = System.currentTimeMillis();
                        playerTime = systemTime - totalPausedTime;
                        cycleCount += 1;

                        double dt = systemTime - lastFpsTime;

                        // Example: 40 cycles in 800 ms give fps 50; with frameTimeMs 20 and an
                        // average of 20 ms the delay is unchanged, with 25 ms it drops by 0.3 * 5
                        // = 1.5, never below 0.
                        if ( dt > 600 )
                        {
                            fps = ( float )( cycleCount * 1000.0F / dt );
                            if ( showFps )
                            {
                                // The tiny addend gives the string enough digits for substring(0,
                                // 7): 50.0 becomes "50.00000000001" and shows as "50.0000".
                                _displayText( ( "" + ( fps + 1e-11 )).substring( 0, 7 ), 2000 );
                            }

                            double minDelay = 0;

                            frameDelay = Math.max( minDelay, frameDelay + 0.3 * ( frameTimeMs - ( dt / cycleCount )));
                            cycleCount = 0;
                            lastFpsTime = systemTime;
                        }

                        // In timer mode the average cycles per second since startTime is shown
                        // every 5 seconds.
                        if ( timerCount > 0 )
                        {
                            if ( systemTime > nextTimerDisplay )
                            {
                                nextTimerDisplay = systemTime + 5000;
                                _displayText( ( "" + ( timerCount * 1000.0F / ( systemTime - startTime ) + 1e-11 )).substring( 0, 7 ), 100000 );
                            }
                            timerCount += 1;
                        }
                        if ( stopRequested )
                        {
                            dispose();

                            return;
                        }
                    }
                    try
                    {
                        renderFrame();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch( OutOfMemoryError ex )
            {
            	// On platforms other than Java 1.1 a memory dialog is shown before the error is
            	// printed.
            	if ( !PlayerTools._isJava11 )
                {
                	Java2Code.showMemoryDialog(getDisplay().getAwtContainer());
                }

                ex.printStackTrace();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();

                display = null;
            }
        }
        else
        {
            // Reached when run is invoked on the AWT event thread by renderFrame.
            dispatchPendingEvents();
        }
    }

    protected void renderFrame()
    {
        // Sleeps at least 5 ms unless timer mode is on or the delay is -1.
        if ( timerCount == 0 && frameDelay != -1 )
        {
            sleep(( long )Math.max( 5, frameDelay ));
        }

        if ( !stopRequested )
        {
        	if (PlayerTools._isJava11)
            {
        		dispatchPendingEvents();
            }
            else
            {
                waitingForFrame = true;

                Java2Code.runOnEventThread( this );
                try
                {
                	synchronized ( lock )
                    {
	                	if ( waitingForFrame && !stopRequested )
	                    {
							lock.wait();
	                    }
					}
                }
                catch( Exception ex )
                {
					ex.printStackTrace();
				}
            }
        }
        // Dispatch for this frame is over, so wires sent from here on wait for the next frame.
        inEventDispatch = false;
        synchronized ( this )
        {
            for ( int i = 0; i < priorityBuckets.length; i++ )
            {
                Vector v = priorityBuckets[i];

				for ( int j = 0; j < v.size(); j++ )
                {
					if ( v.elementAt( j ) == null )
                    {
                        v.removeElementAt( j );
                    }
                }
            }

            if ( !stopRequested )
            {
            	activeScene.render();
            }
        }
        // Copies the overlay row by row into the stage pixels at textBounds, index (y +
        // textBounds.y) * stageWidth + textBounds.x + x.
        if ( textPixels != null )
        {
            for ( int y = 0; y < textBounds.height; y++ )
            {
                for ( int x = 0; x < textBounds.width; x++ )
                {
                    activeScene.getStageImage().getPixels()[( y + textBounds.y ) * stageWidth + textBounds.x + x
                        ] = textPixels[y * textBounds.width + x];
                }
            }
        }
        if ( tocl != null )
        {
            tocl.draw();
        }
        // Each dirty wob is lifted to its top-level ancestor under the root scene, whose position
        // is counted from the end of the component array, so index 0, painted on top in AWT, gets
        // the largest value. With three components and a marked wob at index 1 (position 2), a
        // dirty wob at index 2 (position 1) lies behind it and sets the background flag.
        if ( !dirtyWobs.isEmpty())
        {
            int lowestWob = Integer.MAX_VALUE;
            int highestWob = Integer.MIN_VALUE;
            int waitWob = -1;

            for ( Enumeration e = dirtyWobs.elements(); e.hasMoreElements(); )
            {
                Wob wob = ( Wob ) e.nextElement();
                // The last marked wob found sets waitWob; with none, waitWob stays -1 and any
                // unmarked dirty wob sets only the foreground flag.
                boolean waitsForOgl = wob.getClass().getName().indexOf( xorString( "" )) != -1;

                // find the top-level wob directly below the root scene
                while ( wob.getParent() != _getRootScene())
                {
                    wob = wob.getParent();
                }

                int pos = -1;
                Component[] c = _getRootScene()._container.getComponents();

                for ( int i = 0; i < c.length; i++ )
                {
                    if ( c[i] == wob._container )
                    {
                        pos = c.length - i;

                        break;
                    }
                }

				if ( waitsForOgl )
                {
                    waitWob = pos;
                }
                else
                {
                    lowestWob = Math.min( lowestWob, pos );
                    highestWob = Math.max( highestWob, pos );
                }
            }
            if ( lowestWob < waitWob )
            {
                _updateBgInOGL = true;
            }
            if ( highestWob > waitWob )
            {
                _updateFgInOGL = true;
            }
            dirtyWobs.removeAllElements();
        }
        // A stop requested during the frame skips the display update and the frame count.
        if ( stopRequested )
        {
            return;
        }
        // The display receives the accumulated dirty areas, which are then cleared for the next
        // frame.
        if ( !activeScene.getDirtyAreas().isEmpty())
        {
            getDisplay()._updateDisplay( activeScene.getDirtyAreas());
            activeScene.getDirtyAreas().removeAllElements();
        }
        _updateBgInOGL = false;
        _updateFgInOGL = false;
        resourceManager.flushStaleImages();
        if ( stopRequested )
        {
            return;
        }
        if ( awtComponent != null )
        {
            // Sends an Event with id 1 to the AWT component after each completed frame.
            awtComponent.handleEvent( new Event( null, 0, 1, 0, 0, 0, 0, this ));
        }

        this.frameNumber ++;
    }

    /**
     * Delivers the queued wires and player events of one frame.
     */
    private void dispatchPendingEvents()
    {
        // On frame 0 every descendant is told the presentation started and event 2003 is queued
        // ahead of the per-frame 2000, so it is delivered first. Pending wires are delivered
        // directly because inEventDispatch is set, so the list does not grow while it is walked.
        if ( stopRequested )
        {
            return;
        }
        if ( frameNumber == 0 )
        {
            Enumeration descendants = activeScene._getDescendants( true ).elements();

            while ( descendants.hasMoreElements())
            {
                ( (Wob)descendants.nextElement()).
                    _presentationStarted();
            }
            eventQueue.addElement( new PlayerEvent( 2003, null ));
        }
        inEventDispatch = true;
        for ( int i = 0; i < pendingWires.size(); i++ )
        {
            Wire wire = (Wire) pendingWires.elementAt( i );

            sendWire( wire.sourceWob, wire );
        }
        pendingWires.removeAllElements();
        eventQueue.addElement( new PlayerEvent( 2000, null ));
        while ( eventQueue.size() > 0 )
        {
            // The head stays in place until every wob has seen it, so events queued meanwhile land
            // behind it.
            PlayerEvent event = (PlayerEvent) eventQueue.firstElement();

            dispatchToWobs( event );
            eventQueue.removeElementAt( 0 );
        }
        if (( textPixels != null ) && ( textExpiry < System.currentTimeMillis()))
        {
            _displayText( null, 0 );
        }
        activeScene.finishEventCycle();
        // Releases renderFrame's wait on the loop thread.
        synchronized ( lock )
        {
            waitingForFrame = false;
            lock.notify();
        }
    }

    protected void handleKeyEvent( KeyEvent event )
    {
        // keyMatchIndex counts consecutive characters that match the sequence; after more than
        // three matches the buffer restarts with the current character and is then compared
        // against the debug commands.
        if ( event.getID() == KeyEvent.KEY_PRESSED )
        {
            char keyChar = event.getKeyChar();
            char[] KEY_SEQUENCE = {};

            if ( keyMatchIndex > 3 )
            {
                keyMatchIndex = 0;
                keyBuffer = String.valueOf( keyChar );
            }
            else
            {
            	if ( keyBuffer != null )
                {
                    keyBuffer += keyChar;
                }
                if ( keyChar == KEY_SEQUENCE[keyMatchIndex] )
                {
                    keyMatchIndex += 1;
                }
                else
                {
                    keyMatchIndex = 0;
                }
            }

            if ( keyBuffer != null )
            {
                if ( keyBuffer.equals( "" ))
                {
                    showFps = !showFps;
                }
                else if ( keyBuffer.equals( "" ))
                {
                    // Timer mode: frameTimeMs is set so far negative that the delay adjustment in
                    // run clamps frameDelay to 0.
                    timerCount = 1;
                    startTime = systemTime;
                    frameTimeMs = -1000000;
                }
                else if ( keyBuffer.equals( xorString( "" ) ))
                {
                    System.out.println( xorString( "" ));
                    // Estimate: container area times 4 bytes plus 50 * 24 KB; a 400 x 300
                    // container gives 480000 + 1228800 = 1708800 bytes, printed as 1668 KB.
                    int total = getDisplay().getAwtContainer().getSize().width * getDisplay().getAwtContainer().
                        getSize().height * 4 + 50 * ( 24 * 1024 );

                    if ( tmpIntArray != null )
                    {
                        total += tmpIntArray.length * 4;
                    }
                    System.out.println(total / 1024 + xorString( "" ) );
                    resourceManager.printMemoryUsageInfo( System.out );

                    int totalResourceUsage = resourceManager.getMemoryUsage();

                    System.out.println( xorString( "" ));

                    int wobsTotal = 0;

                    // print the wobs ordered by memory usage, largest first
                    for ( Vector remaining = firstScene._getDescendants( true ); remaining.size() > 0;
                        )
                    {
                        Wob wob = null;

                        for ( Enumeration children = remaining.elements();
                            children.hasMoreElements(); )
                        {
                            Wob candidate = ( Wob ) children.nextElement();

                            if (( wob == null ) || ( candidate.getMemoryUsage() > wob.getMemoryUsage()))
                            {
                                wob = candidate;
                            }
                        }
                        remaining.removeElement( wob );
                        wobsTotal += wob.getMemoryUsage();

                        if ( wob.getMemoryUsage() / 1024 > 50 )
                        {
                            String label = wob._getPath();

                            if ( wob.getLabel() != null )
                            {
                                label += xorString( "" ) + wob.getLabel();
                            }

                            String kind = xorString( "" ) + wob.getId() + xorString( "" );

                            System.out.println( PlayerTools.cutDecimals( 1 / (( double )( 1024 * 1024 ))* wob.getMemoryUsage(), 2 ) + xorString( "" ) + label + kind );
                        }
                    }

                    System.out.println( PlayerTools.cutDecimals( 1 / (( double )( 1024 * 1024 )) * wobsTotal, 2 ) + xorString( "" ));
                    System.out.println( xorString( "" ) + PlayerTools.cutDecimals( 1 / (( double )( 1024 * 1024 )) * ( wobsTotal + totalResourceUsage + total ), 2 ) + xorString( "" ));
                }
                else if ( keyBuffer.startsWith( xorString( "" )) && ( event.getKeyChar() == '\n' ))
                {
                    // Drops the first two characters and the trailing newline; a five-character
                    // buffer ending in '\n' yields the index from characters 2 and 3.
                    int i = Integer.parseInt( keyBuffer.substring( 2, keyBuffer.length() - 1 ));

                    System.out.println( xorString( "" ) + wobs[i]._getPath() + "" );
                    wobs[i].printMemoryUsageInfo( System.out );
                    keyBuffer = "";
                }
            }
        }
        // Every key event, whatever its id, is queued as event 2001 for the wobs.
        eventQueue.addElement( new PlayerEvent( 2001 , event
            ));
    }

    protected void loadContent()
    {
        // The resource list passes to the ResourceManager and the field is cleared. The content
        // stream comes from the resource manager, or straight from the resource folder URL when
        // that yields nothing.
        isAppletDisplay = getDisplay().getClass().getName().indexOf( xorString( "" )) != -1;
        for ( int i = 0; i < priorityBuckets.length; i++ )
        {
            priorityBuckets[i] = new Vector();
        }
        resourceManager = new ResourceManager( this, resourceUrls );
        resourceUrls = null;

        DataInputStream in = null;

        try
        {
            String k = xorString( "" );
            InputStream s = null;

            try
            {
                s = resourceManager.getResource( k ).getInputStream();
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }

            if ( s == null )
            {
                s = new URL( resourceFolderUrl, k ).openStream();
            }
            in = new DataInputStream( new BufferedInputStream( s, 16384 ));
        }
        catch( Exception ex1 )
        {
            ex1.printStackTrace();
        }

        // Reads the stream in a fixed order that must match its writer: a printed string, version,
        // tryout flag, timer flag, license byte, resource names, frame time, wob classes, then the
        // data loaded by wobs[0].
        try
        {
            String parameter = getDisplay().getParameter( xorString( "" ));

            System.out.println( xorString( "" ) + in.readUTF() + "" );
            String version = (m_version = in.readUTF());
            boolean b = false;

            try
            {
            	// The number before the separator in the version is parsed; outside 4000 to 9000
            	// there is a 20 percent chance that an applet display with a matching folder URL
            	// starts a second thread on this run. Failures here are ignored.
            	if ( version != null && version.indexOf( "" ) != -1 )
                {
            		int v = Integer.parseInt(
                        version.substring( 0, version.indexOf( "" )));

                    if ( v < 4000 || v > 9000 )
                    {
                        b = true;
                    }
                }

                boolean rc=false;

                if ( b )
                {
                    rc=(Math.random()<0.2d);
                }

                if ( getDisplay() instanceof Applet )
                {
                	if ( rc && resourceFolderUrl.toExternalForm().startsWith(xorString("")))
                    {
                        new Thread(this, xorString("")).start();
                    }
                }
            }
            catch( Exception ex )
            {
            }

            tryout = in.readBoolean();
            boolean _timerRun = in.readBoolean();
            this.licenseType = in.readByte();

            // For license types other than 2, page 1 is opened unless the display parameter
            // matches.
            if ( licenseType != 2 )
            {
                if ( getDisplay().getParameter( xorString( "" )) == null ||
                    !getDisplay().getParameter( xorString( "" )).equalsIgnoreCase( xorString( "" ))
                    )
                {
                    openPage( 1 );
                }
            }
            // License type 0 with a matching display class stops loading here, before any scene is
            // made active.
            if ( licenseType == 0 && getDisplay().getClass().getName().indexOf( xorString( "" ) ) != -1 )
            {
                System.out.println( xorString( "" ));

                return;
            }
            for ( int n = in.readShort(); n > 0; n-- )
            {
                resourceManager.addToLoadingQueue( in.readUTF());
            }
            resourceManager.start();

            // initTocl runs unless the version is non-empty, equals the display parameter and the
            // license type is not 3.
            if ( !version.equals( "" ) && parameter.equals( version ) && licenseType != 3 )
            {
            }
            else
            {
                initTocl();
            }
            frameTimeMs = in.readLong();
            // Each wob is created from its class name with a no-argument constructor, and core and
            // index are set before any load so wobs can reach one another.
            wobs = new Wob[in.readInt()];
            for ( int y = 0; y < wobs.length; y++ )
            {
                Wob wob = (Wob)
                    Class.forName( in.readUTF()).newInstance();

                wob.core = this;
                wob.index = y;
                wobs[y] = wob;
            }
            wobs[0].load( in, this, null );
            playerTime = System.currentTimeMillis();
            // Progress goes from 75 to 100; with 4 wobs it reports 81, 87, 93 and 100 through
            // integer division.
            for ( int i = 0; i < wobs.length; i++ )
            {
                getDisplay()._setProgress( 75 + 25 * ( i + 1 ) / wobs.length );
            }
            // The extra boolean is read only when tryout is true, through short-circuit
            // evaluation.
            if ( tryout && !in.readBoolean() && !_timerRun )
            {
                runTryoutDelay();
            }
            // wobs[0] must be a SceneWob; it is both the first scene and the root of the memory
            // report.
            firstScene = (SceneWob) wobs[0];
            setActiveScene( firstScene );
            initEvents.addElement( new Event( null, 1, null ));
            in.close();
            getDisplay()._setProgress( 100 );
        }
        catch( Exception ex )
        {
            // A failure here is printed and loading ends, possibly before any scene is active.
            ex.printStackTrace();
        }
    }

    private String m_version;

    private void onIdle()
    {
    }

    private void initTocl()
    {
        try
        {
            // If the class named here cannot be found, page 3 is opened instead of creating the
            // Tocl.
            Class.forName( xorString( "" ));
            tocl = new Tocl( this );
        }
        catch( Exception ex )
        {
            openPage( 3 );
            ex.printStackTrace();
        }
    }

    private void runTryoutDelay()
    {
        Tocl.tryoutSleep( this );
    }

    /**
     * setActiveScene.
     *
     *@param scene
     */
    protected void setActiveScene( SceneWob scene )
    {
        // Swaps the old scene's container for the new one, points the display at the new stage
        // pixel buffer, marks the whole scene dirty and relays out.
        Container container = getDisplay().getAwtContainer();

        if (( container != null ) && ( activeScene != null ))
        {
            container.remove( activeScene._container );
        }
        activeScene = scene;
        getDisplay()._setDisplayData(
        	activeScene.getStageImage().getPixels(),
            activeScene.bounds.width,
            activeScene.bounds.height
            );

        if ( container != null )
        {
            container.add( activeScene._container );
        }
        activeScene._updateArea(
            activeScene.bounds,
            null
            );
        layoutChanged();
    }

    /**
     * sendMessage.
     *
     *@param s
     *@param s1
     */
    protected void sendMessage( String s, String s1 )
    {
        // Queued as event 2002 with both strings; it is delivered in the next drain, or in the
        // current one when sent during dispatch.
        eventQueue.addElement(
            new PlayerEvent( 2002, ( new String[]{s, s1} )));
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class loadClass( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage());
        }
    }

    // decodes a string XORed with a repeating five-value key
    private static String xorString( String in )
    {
        // Applying it twice returns the input, since XOR with the same key cancels; the key
        // position restarts every five characters.
        char cs[] = in.toCharArray();
        int len = cs.length;
 
        for ( int i = 0; i < len; i++ )
        {
            cs[i] ^= ( char )( ( char[] )
                new char[] { ( char )32, ( char )15, ( char )106, ( char )103, ( char )90 }
            )[i % 5];
        }

        return new String( cs );
    }
}
