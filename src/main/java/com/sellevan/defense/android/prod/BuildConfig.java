package com.sellevan.defense.android.prod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellevan.defense.android.prod";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1010046;
  public static final String VERSION_NAME = "1.1.46";
}
