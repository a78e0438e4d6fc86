package com.galnotec.player;

/** Carries a pulse from a wob's outport to another wob's inport. */
public class Wire implements Cloneable
{
    public Port from;
    public Port to;
    // the wob that sent the pulse, while the wire waits for delivery
    public Wob sourceWob;

    public Wire( Port from, Port to )
    {
        this.from = from;
        this.to = to;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            throw new InternalError( ex.getMessage());
        }
    }
}
