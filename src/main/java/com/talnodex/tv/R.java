package com.talnodex.tv;

public final class R {
  public static final class drawable {
    public static final int app_banner = 0x7f010000;
    public static final int app_icon = 0x7f010001;
    public static final int banner = 0x7f010002;
    public static final int icon = 0x7f010003;
    public static final int phonipop_brand_wordmark = 0x7f010004;
  }
}
