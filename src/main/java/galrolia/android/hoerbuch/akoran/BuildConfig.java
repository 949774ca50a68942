package galrolia.android.hoerbuch.akoran;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "galrolia.android.hoerbuch.akoran";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.0.2";
  @Deprecated
  public static final String PACKAGE_NAME = "galrolia.android.hoerbuch.akoran";
}
