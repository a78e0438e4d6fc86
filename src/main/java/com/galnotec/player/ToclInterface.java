package com.galnotec.player;

/** The tryout notice that the core draws each frame. */
public interface ToclInterface
{
    void draw();

    void updateBounds();
}
