package fun.entergame.merchant;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fun.entergame.merchant.test";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "pilot";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String ISSUER = "https://identity.auth-provider.example";
  public static final String CLIENT_ID = "CLIENT_ID_PLACEHOLDER";
  public static final String REDIRECT_URI = "fun.entergame.merchant.test:/oauth2redirect";
  public static final String RESOURCE = "https://api.shop-platform.example";
  public static final String API_ORIGIN = "https://api.shop-platform.example";
}
