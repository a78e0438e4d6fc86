package com.galnotec.player;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/** The AWT container a wob lives in: it lies over the wob's bounds and takes the wob's AWT events. */
public class AwtArea extends Container
{
    protected Wob wob;

    protected AwtArea( Wob wob )
    {
        this.wob = wob;
        setLayout( null );
    }

    /**
     * Places the area and those inside it again; the top one lies where the display shows the stage.
     */
    public void relayout()
    {
        Rectangle displayRect = wob.getCore().getDisplay()._getDisplayRect();

        setBounds( wob.getBounds());
        if (( wob.getParent() == null ) && ( displayRect != null ))
        {
            setLocation( displayRect.x, displayRect.y );
        }

        Component[] c = getComponents();

        for ( int i = 0; i < c.length; i++ )
        {
            if ( c[i] instanceof AwtArea )
            {
                ( (AwtArea) c[i] ).relayout();
            }
        }
    }

    public boolean contains( int x, int y )
    {
        return wob.contains( x, y );
    }

    public boolean isFocusable()
    {
        return wob.isFocusable();
    }

    /** Key events go on to the display as well, for the core's key commands. */
    protected void processKeyEvent( KeyEvent e )
    {
        super.processKeyEvent( e );
        wob.getCore().getDisplay().processKeyEvent( e );
    }

    protected void processMouseEvent( MouseEvent e )
    {
        super.processMouseEvent( e );
        passToSceneChildren( e );
    }

    protected void processMouseMotionEvent( MouseEvent e )
    {
        super.processMouseMotionEvent( e );
        passToSceneChildren( e );
    }

    protected void handleMouseWheel( MouseWheelEvent e )
    {
        wob.processMouseWheelEvent( e );
    }

    /**
     * Hands a mouse event on to the scenes that the wob shows, at the point that
     * _translateToChild gives, to the topmost area there.
     */
    void passToSceneChildren( MouseEvent e )
    {
        for ( int i = 0; i < wob.sceneChildren.size(); i++ )
        {
            SceneWobBase scene = (SceneWobBase) wob.sceneChildren.elementAt( i );
            double[] p = wob._translateToChild( e.getX(), e.getY(), scene );

            if ( p[0] >= 0 )
            {
                Container target = scene._container;
                int x = (int) p[0];
                int y = (int) p[1];

                for ( Component c; (( c = target.getComponentAt( x, y )) != null ) && ( c != target ); target = (Container) c )
                {
                    x -= c.getX();
                    y -= c.getY();
                }

                if ( e.getID() == MouseEvent.MOUSE_WHEEL )
                {
                    Java2Code.forwardWheelToArea( e, (AwtArea) target );
                }
                else
                {
                    target.dispatchEvent( new MouseEvent( target, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger()));
                }
            }
        }
    }
}
