package com.evmefen.wcf.services;

/**
 * Delegate of a file operation
 */
public interface FileDelegate extends ServiceCommandResponseDelegate {

  /**
   * Invoked when the operation succeeds
   *
   * @param serviceId The service id
   * @param value     The result, such as the file path
   */
  void onSuccess(int serviceId, String value);
}
