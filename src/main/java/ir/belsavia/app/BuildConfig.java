package ir.belsavia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ir.belsavia.app";
  public static final String BUILD_TYPE = "release";
  public static final String PUSH_PROJECT_ID = "YOUR_PUSH_PROJECT_ID";
  public static final String PUSH_APP_ID = "YOUR_PUSH_APP_ID";
  public static final String PUSH_API_KEY = "YOUR_PUSH_API_KEY";
  public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.1.36";
}
