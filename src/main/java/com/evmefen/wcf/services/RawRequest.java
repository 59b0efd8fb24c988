/*
 * Volley request that keeps the answer as bytes: parsing wraps response.data together with cache
 * headers parsed from the same response, and delivery passes those bytes unchanged to the listener
 * given at construction.
 */
package com.evmefen.wcf.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request whose answer is the raw body, as bytes
 */
public class RawRequest extends Request<byte[]> {

  private final Response.Listener<byte[]> mListener;

  public RawRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    mListener = listener;
  }

  @Override
  protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(byte[] response) {
    mListener.onResponse(response);
  }
}
