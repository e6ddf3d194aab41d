package ca.elrilia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ca.elrilia.admin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "admin";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.0.0";
  public static final String API_BASE = "https://giving-api.example";
  public static final String APP = "admin";
}
