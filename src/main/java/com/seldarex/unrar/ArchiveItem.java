/*
 * Immutable progress record: the constructor stores the three values and the getters only return
 * them, so a report never changes after it is built.
 */
package com.seldarex.unrar;

/**
 * One total-progress report. Type 1 gives current as a percentage of 100; any other type gives
 * current entries done out of total.
 */
public class ArchiveItem
{
    private int type;
    private int total;
    private int current;

    /**
     * No value is checked here, so current may exceed total and type may hold any number.
     */
    public ArchiveItem (int type, int total, int current)
    {
        this.type = type;
        this.total = total;
        this.current = current;
    }

    public int getType ()
    {
        return type;
    }

    public int getTotal ()
    {
        return total;
    }

    public int getCurrent ()
    {
        return current;
    }
}
