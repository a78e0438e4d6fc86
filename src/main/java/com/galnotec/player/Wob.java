package com.galnotec.player;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/** Base of the player's content objects: loaded from the content, drawn by its scene, driven by the core. */
public class Wob
{
    protected Core core;
    protected int index;
    protected AwtArea _container;
    protected Rectangle bounds;

    private Wob parent;
    private int id;
    private String label;
    private int enabledSysEvents;

    // outport (IntKey) -> Vector of the wires leaving it
    private Hashtable wires = new Hashtable();
    Vector sceneChildren = new Vector();

    /**
     * load.  Reads the wob's id, label, bounds and outgoing wires, then its own data.
     *
     *@param in
     *@param core
     *@param parent
     */
    public void load( DataInputStream in, Core core, Wob parent ) throws IOException
    {
        this.core = core;
        this.parent = parent;
        id = in.readInt();
        label = in.readBoolean() ? in.readUTF() : null;
        bounds = new Rectangle( in.readInt(), in.readInt(), in.readInt(), in.readInt() );

        for ( int n = in.readShort(); n > 0; n-- )
        {
            int outport = in.readShort();
            Wire wire = new Wire( new Port( this, outport ), new Port( core.wobs[in.readInt()], in.readShort() ));
            Vector v = (Vector) wires.get( core.keyFor( outport ));

            if ( v == null )
            {
                wires.put( new IntKey( outport ), v = new Vector());
            }
            v.addElement( wire );
        }

        _container = new AwtArea( this );
        _container.setBounds( bounds );
        if ( parent != null )
        {
            parent._container.add( _container, 0 );
        }
        core.wobList.addElement( this );

        readData( in );
        init();
    }

    /** Reads the wob's own data; the wobs override it. */
    public void readData( DataInputStream in ) throws IOException
    {
    }

    /** Called once the wob is loaded. */
    public void init()
    {
    }

    /** Draws the wob; g is a WfGraphics over its scene's stage image. */
    public void paint( Graphics g )
    {
    }

    public Core getCore()
    {
        return core;
    }

    public int getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public Wob getParent()
    {
        return parent;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public String _getPath()
    {
        return ( parent == null ? "" : parent._getPath()) + "/" + index;
    }

    public boolean contains( int x, int y )
    {
        return new Rectangle( bounds.getSize()).contains( x, y );
    }

    public boolean isFocusable()
    {
        return false;
    }

    public boolean _isFullRepaintRequired()
    {
        return false;
    }

    /**
     * Marks the wob to be drawn again in the next render of its scene.
     */
    public void repaint()
    {
        if ( parent != null )
        {
            if ( !core.dirtyWobs.contains( this ))
            {
                core.dirtyWobs.addElement( this );
            }
            ( (SceneWobBase) parent )._updateArea( bounds, this );
        }
    }

    public void requestFocus()
    {
        _container.requestFocus();
    }

    public Cursor getCursor()
    {
        return _container.getCursor();
    }

    public void setCursor( Cursor cursor )
    {
        _container.setCursor( cursor );
    }

    public void addMouseListener( MouseListener l )
    {
        _container.addMouseListener( l );
    }

    public void addMouseMotionListener( MouseMotionListener l )
    {
        _container.addMouseMotionListener( l );
    }

    public void addFocusListener( FocusListener l )
    {
        _container.addFocusListener( l );
    }

    public void addKeyListener( KeyListener l )
    {
        _container.addKeyListener( l );
    }

    /** Wheel events that reach the wob's area go on to the scenes it shows. */
    public void processMouseWheelEvent( MouseWheelEvent e )
    {
        _container.passToSceneChildren( e );
    }

    /**
     * The wob receives the system event id in _handleSysEv: 0 each frame, 1 when the
     * presentation starts, 2 when it is destroyed.
     */
    public void _enableSysEv( int id )
    {
        enabledSysEvents |= 1 << id;
    }

    public void _handleSysEv( Event event )
    {
    }

    private void sendSysEv( int id )
    {
        if (( enabledSysEvents & ( 1 << id )) != 0 )
        {
            _handleSysEv( new Event( this, id, null ));
        }
    }

    public void processEvent( PlayerEvent event )
    {
        if ( event.id == 2000 )
        {
            sendSysEv( 0 );
        }
    }

    public void _presentationStarted()
    {
        sendSysEv( 1 );
    }

    public void destroy()
    {
        sendSysEv( 2 );
    }

    /** A pulse arrived at inport from sender; the wobs override it. */
    public void processInportEvent( Wob sender, int inport )
    {
    }

    /** Sends a pulse along every wire leaving outport. */
    public void sendPulse( int outport )
    {
        Vector v = (Vector) wires.get( core.keyFor( outport ));

        for ( int i = 0; v != null && i < v.size(); i++ )
        {
            core.sendWire( this, (Wire) v.elementAt( i ));
        }
    }

    /** Called by the scene before it renders. */
    public void prepareForSceneRender()
    {
    }

    public int getMemoryUsage()
    {
        return 0;
    }

    public void printMemoryUsageInfo( PrintStream out )
    {
        out.println( getMemoryUsage());
    }

    /** Shows the scene on this wob: mouse events go on to it through _translateToChild. */
    public void addInteractiveSceneChild( SceneWobBase scene )
    {
        sceneChildren.addElement( scene );
    }

    public void removeChild( SceneWobBase scene )
    {
        sceneChildren.removeElement( scene );
    }

    /**
     * Translates a point of this wob to the stage of the child scene; -1 where the child is not hit.
     */
    public double[] _translateToChild( double xPos, double yPos, Wob target )
    {
        return new double[] { xPos, yPos };
    }

    /** The scene at the top, whose stage is shown on the display. */
    public SceneWobBase _getRealScene()
    {
        Wob wob = this;

        while ( wob.parent != null )
        {
            wob = wob.parent;
        }

        return (SceneWobBase) wob;
    }

    /** The part of the wob that its scenes leave visible, in the stage of the real scene. */
    public Rectangle _getVisibleTargetAreaInRealScene()
    {
        Rectangle area = new Rectangle( bounds );

        for ( Wob p = parent; p != null; p = p.parent )
        {
            area = area.intersection( new Rectangle( p.bounds.getSize()));
            area.translate( p.bounds.x, p.bounds.y );
        }

        return area;
    }
}
