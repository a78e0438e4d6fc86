package com.galnotec.player;

/** An event that the core hands to every wob: 2000 each frame, 2001 a key, 2002 a message, 2003 the start. */
public class PlayerEvent
{
    public int id;
    public Object arg;

    public PlayerEvent( int id, Object arg )
    {
        this.id = id;
        this.arg = arg;
    }
}
