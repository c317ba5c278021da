package air.com.alisacasino.bingo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.alisacasino.bingo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.32.16";
  public static final int VERSION_CODE = 1032016;
}
