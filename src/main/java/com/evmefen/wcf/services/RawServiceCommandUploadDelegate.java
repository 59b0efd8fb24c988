package com.evmefen.wcf.services;

/**
 * Raw response delegate of a background upload, which also reports its progress
 */
public interface RawServiceCommandUploadDelegate extends RawServiceCommandResponseDelegate {

  /**
   * Invoked while the upload goes on
   *
   * @param serviceId  The upload's service id
   * @param percentage The progress, from 0 to 100
   */
  void onProgress(int serviceId, int percentage);
}
