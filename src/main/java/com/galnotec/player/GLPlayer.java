package com.galnotec.player;

import java.awt.Rectangle;

import javax.media.opengl.GLEventListener;

/** A player that draws external OpenGL renderers into its stage. */
public interface GLPlayer
{
    void updateGLRenderer( GLEventListener renderer, WfImage canvas, Rectangle rect );
}
