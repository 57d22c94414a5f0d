package cz.belterex.wakscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.belterex.wakscan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.6.2";
  public static final int VERSION_CODE = 28;
}
