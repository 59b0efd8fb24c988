package com.evmefen.wcf.services;

/**
 * A basic response delegate
 */
public interface ServiceCommandResponseDelegate {

  /**
   * Invoked when the request raises an error
   *
   * @param serviceId either an unique service id or -1 for requests that were restored from cache
   * @param statusCode The http status code
   * @param message    The error message
   */
  void onError(int serviceId, int statusCode, String message);
}
