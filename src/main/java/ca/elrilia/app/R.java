package ca.elrilia.app;

public final class R {
  private R() {}

  public static final class font {
    private font() {}

    public static int atkinson_bold = 0x7f090000;
    public static int atkinson_regular = 0x7f090001;
    public static int fraunces = 0x7f090002;
    public static int plex_mono = 0x7f090003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_maskable = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Elrilia = 0x7f10010f;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
    public static int no_backup = 0x7f120002;
  }
}
