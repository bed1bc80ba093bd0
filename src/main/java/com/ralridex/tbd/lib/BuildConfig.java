package com.ralridex.tbd.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralridex.tbd.lib";
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 10032L;
  public static final String VERSION_NAME = "1.0.0.32";
}
