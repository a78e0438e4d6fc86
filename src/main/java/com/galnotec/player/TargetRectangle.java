package com.galnotec.player;

import java.awt.Rectangle;
import java.util.Vector;

/** Where a WfGraphics draws in its image; keeps the commands and the image of its last frame. */
public class TargetRectangle
{
    public Vector lastCommands;

    private int x, y, width, height;
    private double angle;
    private WfImage cachedImage;

    public void setBounds( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rectangle getIntBounds()
    {
        return new Rectangle( x, y, width, height );
    }

    public double getAngle()
    {
        return angle;
    }

    /** An image of the target's size, kept from frame to frame. */
    public WfImage getCachedImage( Core core )
    {
        if (( cachedImage == null ) || ( cachedImage.getWidth() != width ) || ( cachedImage.getHeight() != height ))
        {
            cachedImage = new WfImage( width, height, core, WfImage.TYPE_INT_ARGB );
        }

        return cachedImage;
    }
}
