package com.evmefen.mobile.swinglive;

public final class R {
  private R() {}

  public static final class bool {
    public static int appStore = 2131034114;

    private bool() {}
  }

  public static final class drawable {
    public static int images_emlogo = 2131230862;

    public static int images_icon_app = 2131230863;

    public static int images_incompatible = 2131230864;

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131230895;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131230896;

    public static int node_modules_reactnativecalendars_src_img_down = 2131230897;

    public static int node_modules_reactnativecalendars_src_img_up = 2131230898;

    public static int node_modules_reactnativeemcomponents_images_error = 2131230899;

    public static int node_modules_reactnativeemcomponents_images_fingerprint = 2131230900;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230901;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230902;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361844;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131755037;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820554;

    public static int DeviceCredentialHandlerTheme = 2131820821;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951620;

    private xml() {}
  }
}
