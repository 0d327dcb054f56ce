package fi.solnotec.util;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 0x7f020050;
  }

  public static final class string {
    public static final int app_name = 0x7f08002b;
  }

  public static final class style {
    public static final int AppBaseTheme = 0x7f070007;
    public static final int AppTheme = 0x7f070008;
  }
}
