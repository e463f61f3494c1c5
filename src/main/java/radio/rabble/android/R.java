package radio.rabble.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_cream = 0x7f030002;
    public static int brand_red = 0x7f030003;
    public static int brand_teal = 0x7f030004;
    public static int ic_launcher_background = 0x7f030007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050007;
    public static int ic_notification = 0x7f050008;
  }

  public static final class font {
    private font() {}

    public static int fraunces_black = 0x7f060000;
    public static int inter_bold = 0x7f060001;
    public static int inter_medium = 0x7f060002;
    public static int inter_regular = 0x7f060003;
    public static int inter_semibold = 0x7f060004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_Rabble = 0x7f0c0009;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0e0000;
  }
}
