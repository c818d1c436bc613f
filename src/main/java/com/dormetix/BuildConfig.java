package com.dormetix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dormetix.app.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 859;
  public static final String VERSION_NAME = "4.27.0";
  public static final boolean IS_HERMES_ENABLED = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
