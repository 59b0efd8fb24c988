package com.evmefen.wcf.commons;

public class C {
    // Configuration
    public static final String SERVER_HOST = "serverHost"; // Set configuration variable name.
    public static final String BASE_CONTEXT = "baseContext"; // Set configuration variable name.
    /**
     * Smallest screen width, in dp, at or above which isTablet returns true.
     */
    public static final int SMALLEST_WIDTH_DP_TABLET = 600;
}
