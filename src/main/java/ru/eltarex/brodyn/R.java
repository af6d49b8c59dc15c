package ru.eltarex.brodyn;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070091;
  }

  public static final class id {
    private id() {}

    public static int autoOffline = 0x7f080058;

    public static int btnFailbackNow = 0x7f080066;

    public static int btnGuest = 0x7f080067;

    public static int btnImport = 0x7f080068;

    public static int btnRemote = 0x7f080069;

    public static int btnRetryServer = 0x7f08006a;

    public static int btnSaveName = 0x7f08006b;

    public static int btnSettings = 0x7f08006c;

    public static int btnStopWorker = 0x7f08006d;

    public static int btnSwitchRemote = 0x7f08006e;

    public static int btnWorker = 0x7f08006f;

    public static int btnZoomIn = 0x7f080070;

    public static int btnZoomOut = 0x7f080071;

    public static int btnZoomReset = 0x7f080072;

    public static int bundleMeta = 0x7f080073;

    public static int modeBadge = 0x7f080121;

    public static int offlineInfo = 0x7f080154;

    public static int offlineStatus = 0x7f080155;

    public static int passwordInput = 0x7f08016f;

    public static int statusText = 0x7f0801be;

    public static int urlInput = 0x7f0801f9;

    public static int webView = 0x7f080205;

    public static int workerAssigned = 0x7f08020a;

    public static int workerLog = 0x7f08020b;

    public static int workerNameInput = 0x7f08020c;

    public static int workerStatus = 0x7f08020d;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 0x7f0b001c;

    public static int activity_main = 0x7f0b001d;

    public static int activity_offline = 0x7f0b001e;

    public static int activity_worker = 0x7f0b001f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int channel_alerts = 0x7f0f002b;

    public static int channel_offline = 0x7f0f002c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Brodyn = 0x7f100221;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;

    public static int network_security_config = 0x7f120001;
  }
}
