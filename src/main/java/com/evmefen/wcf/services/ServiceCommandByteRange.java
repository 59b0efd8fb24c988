package com.evmefen.wcf.services;

/**
 * Despite the field names, the parser stores the inclusive start and end offsets, with MAX_VALUE
 * for a missing side.
 */
public class ServiceCommandByteRange
{
    public int location;
    public int length;
    
    ServiceCommandByteRange(int start, int len)
    {
        location = start;
        length = len;
    }
}
