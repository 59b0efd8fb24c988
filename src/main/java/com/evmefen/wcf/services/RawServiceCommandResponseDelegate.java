package com.evmefen.wcf.services;

import java.util.Map;

/**
 * Response delegate receiving the raw bytes of the answer
 */
public interface RawServiceCommandResponseDelegate extends ServiceCommandResponseDelegate {

  /**
   * Invoked when the request succeeds
   *
   * @param serviceId  either an unique service id or -1 for requests that were restored from cache
   * @param statusCode The http status code
   * @param response   The raw response body
   * @param headers    The response headers
   */
  void onSuccess(int serviceId, int statusCode, byte[] response, Map<String, String> headers);
}
