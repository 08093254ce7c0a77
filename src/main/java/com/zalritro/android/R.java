package com.zalritro.android;

public final class R {
  private R() {
  }

  public static final class color {
    public static int background = 2131034141;

    public static int ic_launcher_background = 2131034223;

    public static int old6_shell_background = 2131034850;

    public static int primary = 2131034851;

    public static int secondary = 2131034862;

    public static int surface = 2131034867;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165349;

    public static int logo_no_text = 2131165358;

    public static int logo_no_text2 = 2131165359;

    public static int old6_logo = 2131165433;

    public static int old6_logo_white = 2131165434;

    public static int splash_empty = 2131165435;

    public static int wechat = 2131165439;

    public static int xiaohongshu = 2131165440;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Old6Android = 2131821172;

    public static int Theme_Old6Android_Splash = 2131821173;

    private style() {
    }
  }
}
