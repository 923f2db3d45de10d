package proteus.android.partnerx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "proteus.android.partnerx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 1342;
  public static final String VERSION_NAME = "1.0.4v19-62-0-1";
}
