package au.net.ralvenia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.net.ralvenia.clubmacquarie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ClubMacquarie";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.9";
}
