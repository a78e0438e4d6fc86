package com.galnotec.player;

import java.awt.Rectangle;
import java.util.Vector;

/** The tryout notice: a band over the foot of the stage, drawn each frame, and the wait a tryout makes. */
public class Tocl implements ToclInterface
{
    private Core core;
    private Rectangle bounds;

    public Tocl( Core core )
    {
        this.core = core;
        updateBounds();
    }

    /** Places the band along the foot of the stage. */
    public void updateBounds()
    {
        bounds = new Rectangle( 0, core.stageHeight - 16, core.stageWidth, 16 );
    }

    /** Draws the band again wherever the frame drew over it. */
    public void draw()
    {
        Vector areas = core._getActiveScene().getDirtyAreas();

        for ( int i = 0; i < areas.size(); i++ )
        {
            if ( bounds.intersects( (Rectangle) areas.elementAt( i )))
            {
                int[] pixels = core._getActiveScene().getStageImage().getPixels();

                PlayerTools.fillRect( pixels, bounds, core.stageWidth, 0xffffff );
                PlayerTools.fillRect( pixels, new Rectangle( bounds.x, bounds.y, bounds.width, 1 ), core.stageWidth, 0 );

                return;
            }
        }
    }

    /** Holds a tryout back before its content starts. */
    public static void tryoutSleep( Core core )
    {
        core.sleep( 5000 );
    }
}
