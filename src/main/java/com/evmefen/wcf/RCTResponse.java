/*
 * Status and body pair whose Gson names, status and body, become the JSON keys of the response
 * ServicesModule.execute returns.
 */
package com.evmefen.wcf;

import com.google.gson.annotations.SerializedName;

public class RCTResponse {

  @SerializedName("status")
  private int mStatus;

  @SerializedName("body")
  private String mBody;

  RCTResponse(int status, String body) {
    this.mStatus = status;
    this.mBody = body;
  }

  public String getBody() {
    return mBody;
  }

  public int getStatus() {
    return mStatus;
  }
}
