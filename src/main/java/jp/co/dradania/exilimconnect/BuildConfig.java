package jp.co.dradania.exilimconnect;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.dradania.exilimconnect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ver3";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "3.1.0";
}
