package com.zalritro.android;

public final class BuildConfig {
  public static final int VERSION_CODE = 34;

  public static final String VERSION_NAME = "version 1.34";

  public static final String APP_HERO_TITLE = "HARBOR 9";

  public static final String WECHAT_APP_ID = "";

  public static final String MOBILE_ENTRY_PATH = "/web";

  public static final String MOBILE_API_BASE_URL = "https://www.mobile-api.example";

  public static final boolean ENABLE_PUSH_NOTIFICATIONS = false;

  public static final String AUTH_SCHEME = "old6webapp";

  public static final String AUTH_HOST = "auth-complete";

  public static final String BUILD_TIME = "2026-09-08T08:46:27.425902370Z";

  public static final String FLAVOR = "web";

  public static final String APPLICATION_ID = "com.zalritro.android.expo";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;
}
