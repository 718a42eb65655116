package com.ralteto.blog;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralteto.blog";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1200;
  public static final String VERSION_NAME = "1.2.0";
}
