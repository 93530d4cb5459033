package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.keskisuomalainen.areader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "keskisuomalainen";
  public static final int VERSION_CODE = 2021040180;
  public static final String VERSION_NAME = "202104.18";
  public static final boolean IS_PREVIEW = false;
  public static final String SDK_GIT_COMMIT = "HEAD";
}
