/*
 * Turns cached responses into text and back for the disk layer of the DualCache that
 * ServiceCommandManager.getCache builds, using Java serialization wrapped in Base64. Each
 * direction logs the exception message and returns null when an exception is thrown.
 */
package com.evmefen.wcf.services;

import android.util.Base64;

import com.evmefen.wcf.commons.EOMLog;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ServiceCommandResponseCacheSerializer implements CacheSerializer<ServiceCommandResponseCache> {

  /**
   * Retrieve the object from disk
   *
   * @param encoded Base64 encoded serialized object
   * @return host object
   */
  @Override
  public ServiceCommandResponseCache fromString(String encoded) {
    ServiceCommandResponseCache res = null;
    try {
      byte[] data = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
      ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
      ObjectInputStream objIn = new ObjectInputStream(byteIn);
      // A missing class or a failed cast is caught below, so res stays null.
      res = (ServiceCommandResponseCache)objIn.readObject();
    } catch(Exception e) {
      EOMLog.e(this.getClass().getSimpleName(), e.getMessage());
    }
    return res;
  }

  /**
   * Save the object into disk
   *
   * @param cache the cached response
   * @return string data
   */
  @Override
  public String toString(ServiceCommandResponseCache cache) {
    String s = null;
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
      objOut.writeObject(cache);
      // Flushing before byteOut is read matters because ObjectOutputStream buffers its block data,
      // and without it the encoded bytes could be cut short.
      objOut.flush();
      s = new String(Base64.encode(byteOut.toByteArray(), Base64.DEFAULT));
    } catch(Exception e) {
      EOMLog.e(this.getClass().getSimpleName(), e.getMessage());
    }
    return s;
  }
}
