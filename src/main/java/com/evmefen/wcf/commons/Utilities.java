/*
 * Helpers for joining URL paths and query strings, copying streams and files into memory, random
 * hex strings, pulling a session token from a user agent or cookie string, and tablet detection.
 */
package com.evmefen.wcf.commons;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utilities {

	/**
	 * Strips at most one slash at each end, e.g. "//a//" becomes "/a/".
	 */
	public static String normalizeUrlSlashes(String url) {
		// Remove leading and trailing slash if present
		if (url.startsWith("/")) {
			url = url.substring(1, url.length());
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public static String concatenateUrlPaths(String... paths){
		StringBuffer url = new StringBuffer();
		int i=0;
		for(String path: paths){
			url.append(normalizeUrlSlashes(path)).append(((++i < paths.length)? "/" : ""));
		}
		return url.toString();
	}

	public static String appendUrlQueryParam(String url, String key, String value){
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		if(url.contains("?")){
			url += "&";
		} else {
			url += "?";
		}
		return url += key + "=" + value;
	}

    public static void readStream(InputStream stream, OutputStream output) {
        InputStream input = new BufferedInputStream(stream);
        final byte[] buffer = new byte[1024];          // Adjust if you want
        int bytesRead;
        try {
            // read returns -1 at end of stream, which ends the copy. A read error is logged and
            // stops the copy; neither stream is closed here.
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
            EOMLog.e("Utilities", ex);
        }
    }

    public static byte[] readFile(String filepath){
	    byte[] res;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // try-with-resources closes the file; read errors are already swallowed inside readStream.
        try (FileInputStream input = new FileInputStream(filepath)) {
            readStream(input, output);
            res = output.toByteArray();
        } catch (FileNotFoundException e) {
            // A missing file returns null, which sets it apart from an empty file's empty array.
            EOMLog.e("Utilities", e, "Utility::readFile");
            res = null;
        } catch (IOException e) {
            // closing failed after the copy
            EOMLog.e("Utilities", e);
            res = output.toByteArray();
        }
        return res;
    }

    public static String randomAlphaString(int length){
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<length;i++){
            // Math.random() * 16 lies in [0, 16), so each step adds one hex digit 0 to F; a length
            // of 0 or less returns "".
            buffer.append(Integer.toHexString((int)(Math.random() * 16)));
        }
        return buffer.toString().toUpperCase();
    }

    public static String sessionIdByUserAgent(String userAgent){
        String sessionId;
        String match = "webServerSessionToken";
        int index = userAgent.indexOf(match);
        if(index != -1){
            // Skips the token name and one separator character and returns everything after it,
            // e.g. "Agent webServerSessionToken=ABC" gives "ABC".
            sessionId = userAgent.substring(index + match.length()+1);
        } else {
            sessionId = null;
        }
        return sessionId;
    }

    public static String sessionIdByCookie(String cookies){
	    String sessionId = null;
        String[] cookiesArray = cookies.split(";");
        for(String cookie: cookiesArray){
            // Only entries with exactly one "=" are checked, values are not trimmed, and a later
            // match replaces an earlier one, e.g. "a=1; webServerSessionToken=XYZ" gives "XYZ".
            String[] couple = cookie.split("=");
            if(couple.length == 2){
                if((couple[0].trim()).equals("webServerSessionToken")){
                    sessionId = couple[1];
                }
            }
        }
        return sessionId;
    }

	public static boolean isTablet(Context context) {
		// Any smallest screen width of 600dp or more counts as a tablet.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= C.SMALLEST_WIDTH_DP_TABLET;
	}
}
