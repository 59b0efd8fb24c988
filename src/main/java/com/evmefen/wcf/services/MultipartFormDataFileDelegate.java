package com.evmefen.wcf.services;

/**
 * Delegate of a multipart form data file preparation
 */
public interface MultipartFormDataFileDelegate extends ServiceCommandResponseDelegate {

  /**
   * Invoked when the file is written
   *
   * @param serviceId The service id
   * @param boundary  The multipart boundary
   * @param fileUrl   The path of the prepared file
   */
  void onSuccess(int serviceId, String boundary, String fileUrl);
}
