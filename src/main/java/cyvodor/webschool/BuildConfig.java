package cyvodor.webschool;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cyvodor.erp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "amserp";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "6.13";
}
