package fun.entergame.merchant;

public final class R {
  private R() {
  }

  public static final class id {
    private id() {
    }

    public static int back_to_storefronts = 2131230782;
    public static int language = 2131230822;
    public static int retry = 2131230843;
    public static int screen_title = 2131230847;
    public static int sign_in = 2131230866;
    public static int sign_out = 2131230867;
    public static int status_message = 2131230874;
    public static int storefront_row = 2131230875;
    public static int storefront_title = 2131230876;
    public static int switch_organization = 2131230879;
    public static int web_setup = 2131230914;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131492892;
    public static int back_to_storefronts = 2131492893;
    public static int checking_storefront = 2131492901;
    public static int choose_same_organization_on_web = 2131492902;
    public static int country_cn = 2131492904;
    public static int country_us = 2131492905;
    public static int create_storefront_on_web = 2131492906;
    public static int english = 2131492907;
    public static int insufficient_scope = 2131492911;
    public static int language = 2131492912;
    public static int loading_sign_in = 2131492913;
    public static int loading_storefronts = 2131492914;
    public static int no_browser = 2131492915;
    public static int no_storefronts = 2131492916;
    public static int refresh_storefronts = 2131492917;
    public static int resume_storefront_on_web = 2131492918;
    public static int service_unavailable = 2131492920;
    public static int session_expired = 2131492921;
    public static int sign_in = 2131492922;
    public static int sign_in_failed = 2131492923;
    public static int sign_out = 2131492924;
    public static int simplified_chinese = 2131492925;
    public static int staff_access_denied = 2131492926;
    public static int storefront_access_denied = 2131492928;
    public static int storefront_details = 2131492929;
    public static int storefront_listing = 2131492930;
    public static int storefront_region = 2131492931;
    public static int storefronts = 2131492932;
    public static int switch_organization = 2131492933;
    public static int try_again = 2131492934;
    public static int waiting_for_browser = 2131492935;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131558405;
  }
}
