package com.evmefen.wcf.services;

/**
 * The inclusive start and end offsets of a byte range, with MAX_VALUE for a missing side.
 */
public class ServiceCommandByteRange
{
    public int start;
    public int end;
    
    ServiceCommandByteRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
