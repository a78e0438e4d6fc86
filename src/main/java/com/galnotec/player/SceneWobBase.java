package com.galnotec.player;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** Base of the scene wob: a stage image on which its child wobs are drawn. */
public class SceneWobBase extends Wob
{
    public int bgColor;

    private String name;
    private WfImage stageImage;
    // child wobs, the lowest first
    private Vector wobs = new Vector();
    private Vector dirtyAreas = new Vector();
    // child wob -> its TargetRectangle
    private Hashtable targets = new Hashtable();
    private int modifiedFrame = -1;

    public SceneWobBase()
    {
    }

    public SceneWobBase( Core core, WfImage image )
    {
        this.core = core;
        stageImage = image;
        bounds = new Rectangle( image.getWidth(), image.getHeight());
    }

    /**
     * readData.  Reads the scene's name and background colour, then loads its child wobs.
     *
     *@param in
     */
    public void readData( DataInputStream in ) throws IOException
    {
        name = in.readUTF();
        bgColor = in.readInt();
        stageImage = new WfImage( bounds.width, bounds.height, core, WfImage.TYPE_INT_RGB );
        _updateArea( new Rectangle( bounds.getSize()), null );

        for ( int n = in.readShort(); n > 0; n-- )
        {
            Wob wob = core.wobs[in.readInt()];

            wob.load( in, core, this );
            wobs.addElement( wob );
        }
    }

    public String getName()
    {
        return name;
    }

    public WfImage getStageImage()
    {
        return stageImage;
    }

    public Dimension getStageDimension()
    {
        return new Dimension( stageImage.getWidth(), stageImage.getHeight());
    }

    public Vector getDirtyAreas()
    {
        return dirtyAreas;
    }

    /**
     * Marks an area of the stage to be drawn again.
     *
     *@param area
     *@param source  the wob that asks, or null
     */
    public void _updateArea( Rectangle area, Wob source )
    {
        Rectangle r = area.intersection( new Rectangle( getStageDimension()));

        if ( !r.isEmpty())
        {
            dirtyAreas.addElement( r );
        }
    }

    /**
     * The wobs below this scene, in child scenes too.
     *
     *@param includeSelf
     */
    public Vector _getDescendants( boolean includeSelf )
    {
        Vector v = new Vector();

        if ( includeSelf )
        {
            v.addElement( this );
        }
        for ( int i = 0; i < wobs.size(); i++ )
        {
            Wob wob = (Wob) wobs.elementAt( i );

            if ( wob instanceof SceneWobBase )
            {
                Vector below = ( (SceneWobBase) wob )._getDescendants( true );

                for ( int j = 0; j < below.size(); j++ )
                {
                    v.addElement( below.elementAt( j ));
                }
            }
            else
            {
                v.addElement( wob );
            }
        }

        return v;
    }

    /**
     * Ends the frame's event cycle: joins overlapping dirty areas, so that they are drawn once.
     */
    public void finishEventCycle()
    {
        for ( int i = dirtyAreas.size() - 1; i > 0; i-- )
        {
            Rectangle r = (Rectangle) dirtyAreas.elementAt( i );

            for ( int j = 0; j < i; j++ )
            {
                Rectangle s = (Rectangle) dirtyAreas.elementAt( j );

                if ( s.intersects( r ))
                {
                    s.add( r );
                    dirtyAreas.removeElementAt( i );

                    break;
                }
            }
        }
    }

    /**
     * Draws the dirty areas of the stage: the background, then the wobs in them, lowest first.
     */
    public void render()
    {
        for ( int i = 0; i < wobs.size(); i++ )
        {
            ( (Wob) wobs.elementAt( i )).prepareForSceneRender();
        }

        if ( dirtyAreas.isEmpty())
        {
            return;
        }

        // a wob that is drawn only whole is drawn whole wherever an area touches it
        for ( int i = 0; i < wobs.size(); i++ )
        {
            Wob wob = (Wob) wobs.elementAt( i );

            for ( int j = 0, n = dirtyAreas.size(); j < n && wob._isFullRepaintRequired(); j++ )
            {
                if ( wob.getBounds().intersects( (Rectangle) dirtyAreas.elementAt( j )))
                {
                    _updateArea( wob.getBounds(), wob );

                    break;
                }
            }
        }
        // the areas added since the event cycle overlap the others
        finishEventCycle();

        for ( int j = 0; j < dirtyAreas.size(); j++ )
        {
            PlayerTools.fillRect( stageImage.getPixels(), (Rectangle) dirtyAreas.elementAt( j ), stageImage.getWidth(), bgColor );
        }

        for ( int i = 0; i < wobs.size(); i++ )
        {
            Wob wob = (Wob) wobs.elementAt( i );
            Vector clipRects = new Vector();

            for ( int j = 0; j < dirtyAreas.size(); j++ )
            {
                Rectangle r = wob.getBounds().intersection( (Rectangle) dirtyAreas.elementAt( j ));

                if ( !r.isEmpty())
                {
                    clipRects.addElement( r );
                }
            }

            if ( !clipRects.isEmpty())
            {
                TargetRectangle target = (TargetRectangle) targets.get( wob );

                if ( target == null )
                {
                    targets.put( wob, target = new TargetRectangle());
                }
                target.setBounds( wob.getBounds().x, wob.getBounds().y, wob.getBounds().width, wob.getBounds().height );

                WfGraphics g = stageImage._getGraphics();

                g.setRenderState( target, new Point( 0, 0 ), 100, clipRects );
                wob.paint( g );
                g._finish();
            }
        }

        modifiedFrame = core.getFrameNumber();

        // a scene inside another is drawn again there; the core hands the top one's areas to the display
        if ( getParent() != null )
        {
            dirtyAreas.removeAllElements();
            repaint();
        }
    }

    public boolean _wasModifiedInThisFrame()
    {
        return modifiedFrame == core.getFrameNumber();
    }

    /** A scene inside another renders its own stage first. */
    public void prepareForSceneRender()
    {
        render();
    }

    public void paint( Graphics g )
    {
        ( (WfGraphics) g ).drawWfImage( stageImage, 0, 0 );
    }

    public int getMemoryUsage()
    {
        return stageImage.getMemoryUsage();
    }
}
