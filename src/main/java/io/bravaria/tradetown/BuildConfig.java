package io.bravaria.tradetown;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.bravaria.tradetown";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "0.8.58";
  public static final boolean ENABLE_CRASHLYTICS = true;
  public static final boolean ENABLE_FACEBOOK_ANALYTICS = true;
  public static final boolean ENABLE_FIREBASE_ANALYTICS = true;
  public static final boolean XT_DEBUG = false;
}
