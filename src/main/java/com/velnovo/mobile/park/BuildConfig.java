package com.velnovo.mobile.park;

/**
 * Auto-generated file.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnovo.app.mesphere";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mesProd";
  public static final String FLAVOR_app = "mes";
  public static final String FLAVOR_env = "prod";
  public static final boolean ENABLE_HOSTED_H5 = false;
  public static final String H5_URL = "https://h5.park.example/";
  public static final String H5_URL_UAT = "https://testh5.park.example:1443/";
  public static final String ORIGIN = "mes.park.example";
  public static final String ORIGIN_UAT = "testmes.park.example:1443";
  public static final boolean IS_UAT = false;
  public static final int VERSION_CODE = 2025104239;
  public static final String VERSION_NAME = "1.2.0.91";
  public static final String SPLASH_IMAGE = "";
}
