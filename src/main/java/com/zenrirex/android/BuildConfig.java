package com.zenrirex.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zenrirex.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID";
  public static final String HUAWEI_PROJECT_ID = "YOUR_HUAWEI_PROJECT_ID";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1";
}
