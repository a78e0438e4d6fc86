package com.galnotec.player;

/** An in- or outport of a wob. */
public class Port
{
    public Wob wob;
    public int portNo;

    public Port( Wob wob, int portNo )
    {
        this.wob = wob;
        this.portNo = portNo;
    }
}
