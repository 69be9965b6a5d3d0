package com.ixratra.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034214;

    public static int splash_background = 2131034855;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165331;

    public static int ic_launcher_foreground = 2131165332;

    public static int logo = 2131165342;

    public static int splash = 2131165416;

    public static int transparent_splash_icon = 2131165420;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class raw {
    public static int splash = 2131623936;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int custom_url_scheme = 2131689520;

    public static int package_name = 2131689633;

    public static int title_activity_main = 2131689646;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755019;

    public static int AppTheme_CameraSheet = 2131755020;

    public static int AppTheme_CameraSheetSurface = 2131755021;

    public static int AppTheme_NoActionBar = 2131755022;

    public static int AppTheme_NoActionBarLaunch = 2131755023;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131886080;

    public static int file_paths = 2131886081;

    private xml() {}
  }
}
