package com.evmefen.mobile.swinglive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evmefen.mobile.swinglive.appstore";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2033292725;
  public static final String VERSION_NAME = "2.2023.11";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String FLAVOR = "SwingLiveAppStore";
}
