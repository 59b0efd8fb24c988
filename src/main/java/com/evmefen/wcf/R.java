package com.evmefen.wcf;

public final class R {
  private R() {}

  public static final class id {
    public static int webViewContainer = 2131296811;

    public static int webview = 2131296812;

    private id() {}
  }

  public static final class layout {
    public static int pulldown_webview = 2131492980;

    private layout() {}
  }
}
