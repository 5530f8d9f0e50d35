package com.dorsania.khmarkdown;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int rn_edit_text_material = 0x7f070072;
    public static int ic_launcher_foreground = 0x7f07005e;
    public static int src_assets_khmarkdownlogo = 0x7f070073;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int khmd_file_paths = 0x7f110002;
    public static int network_security_config = 0x7f110003;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0f0007;
  }

  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f090004;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001d;
    public static int react_native_dev_server_ip = 0x7f0e0054;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050037;
  }

  public static final class raw {
    private raw() {}
    public static int isrg_root_x1 = 0x7f0d0000;
    public static int keep = 0x7f0d0001;
  }
}
