/*
 * Wraps an int as a hash table key, with equality and hash code taken from the value alone.
 */
package com.galnotec.player;

/** An int as a Hashtable key. */
public class IntKey
{
    public int key;

    public IntKey( int key )
    {
        this.key = key;
    }

    public int hashCode()
    {
        return key;
    }

    public boolean equals( Object o )
    {
        return ( o instanceof IntKey ) && ( (IntKey) o ).key == key;
    }
}
