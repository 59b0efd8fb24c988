package com.evmefen.wcf.services;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable response of a service command, kept in the cache
 */
public class ServiceCommandResponseCache implements Serializable {

  boolean succeeded;
  int status;
  byte[] response;
  Map<String, String> headers;
  String message;
  double timestamp;
  double timeToLive;
  String cacheFullKey;

  ServiceCommandResponseCache(boolean succeeded, int status, byte[] response, Map<String, String> headers, String message, double timestamp, double timeToLive, String cacheFullKey) {
    super();
    this.succeeded = succeeded;
    this.status = status;
    this.response = response;
    this.headers = headers;
    this.message = message;
    this.timestamp = timestamp;
    this.timeToLive = timeToLive;
    this.cacheFullKey = cacheFullKey;
  }

  public boolean isExpired() {
    // Both values are in seconds. With timestamp 1000 and a time to live of 86400, the entry
    // expires once now exceeds 87400. FOREVER never expires.
    return (timeToLive != ServiceCommandConstants.TimeToLive.FOREVER && this.timestamp + this.timeToLive < System.currentTimeMillis() / 1000);
  }

  public void invokeRawDelegate(RawServiceCommandResponseDelegate delegate) {
    // Cached results are always reported with service id -1.
    if (succeeded) {
      delegate.onSuccess(-1, status, response, headers);
    } else {
      delegate.onError(-1, status, message);
    }
  }

  /**
   * Rough byte weight used by the RAM cache limit, counting 2 bytes per char. Headers {"a":"bc"}
   * with no body or message give 6 + 1 + 4 + 16 = 27. A null header key or value throws.
   */
  public int size() {
    int size = 0;
    if (null != headers) {
      for (Map.Entry<String, String> entry : this.headers.entrySet()) {
        size += (entry.getKey().length() * ServiceCommandConstants.SizeOf.CHAR_FIELD_SIZE) + (entry.getValue().length() * ServiceCommandConstants.SizeOf.CHAR_FIELD_SIZE);
      }
    }
    // boolean size 1 byte
    size += ServiceCommandConstants.SizeOf.BOOLEAN_FIELD_SIZE;
    // int size 4 bytes
    size += ServiceCommandConstants.SizeOf.INT_FIELD_SIZE;
    // length of response bytes in size
    size += (this.response != null ? this.response.length : 0);
    // length of message in size
    size += (this.message != null ? this.message.length() * ServiceCommandConstants.SizeOf.CHAR_FIELD_SIZE : 0);
    // two double fields, 8 bytes each
    size += 2 * ServiceCommandConstants.SizeOf.DOUBLE_FIELD_SIZE;
    return size;
  }

  /**
   * Does this cache response (with raw byte array response) contains HTTP successful status code?
   * @return
   */
  public boolean isHttpSuccess() {
      // Only 200 counts as success here. A 206 partial response does not.
      return ((null != response) && status == ServiceCommandConstants.HTTPSuccessStatusCode.OK);
  }
}
