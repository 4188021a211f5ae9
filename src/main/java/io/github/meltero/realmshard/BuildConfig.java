package io.github.meltero.realmshard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIVE_TEST_URL = "";
  public static final String LIVE_TEST_PUBKEY = "";
  public static final String APPLICATION_ID = "io.github.meltero.realmshard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26110801;
  public static final String VERSION_NAME = "Logres 0.1";
  // Variante de build : "play" ou "direct".
  public static final String RS_CHANNEL = "direct";
}
