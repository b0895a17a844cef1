package com.pelnoro.media_unit;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnoro.media_unit";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "3.13.0.3743";
  public static final Date buildTime = new Date(1776076809359L);
}
