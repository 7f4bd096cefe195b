package io.welralin.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "io.welralin.sdk";
  public static final String BUILD_TYPE = "debug";
  public static final long VERSION_CODE = 220804L;
  public static final String VERSION_NAME = "Welralin SDK Android Library Version 22.08d (Build 10059)";
}
