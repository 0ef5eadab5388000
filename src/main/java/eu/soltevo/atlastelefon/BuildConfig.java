package eu.soltevo.atlastelefon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.soltevo.atlastelefon";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.29";
  public static final String GUNCELLEME_URL = "https://updates.example/download/atlas-6789af81/latest-android.json";
}
