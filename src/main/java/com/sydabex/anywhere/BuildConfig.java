package com.sydabex.anywhere;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydabex.anywhere";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ntt";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
