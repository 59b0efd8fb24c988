/*
 * Pairs the short cache storage key with the full key used to confirm matches.
 */
package com.evmefen.wcf.services;

public class ServiceCommandCacheKey
{
    public String hashKey;
    public String fullKey;
    
    ServiceCommandCacheKey (String hashKey, String fullKey)
    {
        this.hashKey = hashKey;
        this.fullKey = fullKey;
    }
}
